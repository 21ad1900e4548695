/*
 * Replaces PdfRenderer and its Page with PDFBox under Robolectric. The renderer shadow loads the
 * whole document from the descriptor when it is constructed and keeps it. Each page shadow reaches
 * that same document through Shadow.extract on its renderer. Pages are made by calling Page's
 * constructor reflectively, so the page shadow's constructor receives the renderer and the index.
 */
package com.solsalix.robolectric

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric has no PDF engine (PdfRenderer's native part is missing and fails on the descriptor),
 * so the document is read from the descriptor and drawn with PDFBox, as the phone's pdfium would.
 * Registered in robolectric.properties.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    /**
     * Not private: the page shadow reads it from its renderer.
     */
    lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // Reads every byte of the descriptor into memory before PDFBox parses it.
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readAllBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ReflectionHelpers.ClassParameter.from(PdfRenderer::class.java, real), ReflectionHelpers.ClassParameter.from(Int::class.java, index))

    /**
     * Closes the one shared PDFBox document that every page of this renderer draws from.
     */
    @Implementation
    protected fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }

    @Implementation
    protected fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()

    @Implementation
    protected fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()

    @Implementation
    protected fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        // The scale is bitmap width over page width, so a 595-point page rendered into a
        // 1190-pixel bitmap uses 2.0. The clip, transform and mode arguments are not used.
        val image = PDFRenderer(document).renderImage(index, bitmap.width / document.getPage(index).mediaBox.width)
        // Only the overlap of the rendered image and the bitmap is copied, so a taller rendering
        // is cut off at the bitmap's bottom instead of writing past it.
        val w = minOf(bitmap.width, image.width)
        val h = minOf(bitmap.height, image.height)
        bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
    }

    @Implementation
    protected fun close() = Unit
}
