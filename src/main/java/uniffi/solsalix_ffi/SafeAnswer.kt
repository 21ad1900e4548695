/*
 * Defines the set of reply kinds a caller can receive, as one sealed type whose variants carry
 * different payloads: flags, counters, strings, byte arrays, pages of rows or single wrapped
 * objects. Callers inspect a reply by matching on its variant. When done with it, they call
 * destroy, which each variant routes to Disposable.destroy with all of its own fields. The two
 * payload-free variants are singletons whose destroy does nothing.
 */
package uniffi.solsalix_ffi

/**
 * Because the class is sealed, every subtype is declared here, so a `when` over SafeAnswer can be
 * exhaustive without an else branch. Redeclaring destroy as abstract forces each variant to supply
 * its own body.
 */
sealed class SafeAnswer : Disposable {

    abstract override fun destroy()

    /**
     * Holds no data, so one shared instance serves every use and destroy has nothing to pass on.
     */
    object ControlDone : SafeAnswer() {
        override fun destroy() { }
    }

    object Acknowledged : SafeAnswer() {
        override fun destroy() { }
    }

    /**
     * destroy hands every constructor field to Disposable.destroy in declaration order; each
     * data-carrying variant below follows the same pattern, so a new field must also be added to
     * that call.
     */
    data class Unlocked(
        val cleanupComplete: kotlin.Boolean
    ) : SafeAnswer() {
        override fun destroy() {
            Disposable.destroy(cleanupComplete)
        }

        companion object
    }

    data class DoorStatus (
        val `state`: kotlin.String, 
        val `waitMs`: kotlin.ULong
    ) : SafeAnswer() {
        override fun destroy() {
            Disposable.destroy(`state`, `waitMs`)
        }

        companion object
    }

    data class ImportRunning (
        val `operation`: kotlin.ByteArray, 
        val `bytes`: kotlin.ULong
    ) : SafeAnswer() {
        override fun destroy() {
            Disposable.destroy(`operation`, `bytes`)
        }

        companion object
    }

    data class ImportIncomplete (
        val `operation`: kotlin.ByteArray, 
        val `reason`: kotlin.String
    ) : SafeAnswer() {
        override fun destroy() {
            Disposable.destroy(`operation`, `reason`)
        }

        companion object
    }

    data class ImportSaved(
        val `document`: kotlin.ByteArray
    ) : SafeAnswer() {
        override fun destroy() {
            Disposable.destroy(`document`)
        }

        companion object
    }

    data class ArchiveStep(
        val `complete`: kotlin.Boolean
    ) : SafeAnswer() {
        override fun destroy() {
            Disposable.destroy(`complete`)
        }

        companion object
    }

    data class Request (
        val `generation`: kotlin.ULong, 
        val `number`: kotlin.ULong
    ) : SafeAnswer() {
        override fun destroy() {
            Disposable.destroy(`generation`, `number`)
        }

        companion object
    }

    /**
     * cursor is nullable and is passed to Disposable.destroy even when null, together with the
     * whole rows list and the revision.
     */
    data class Page (
        val `revision`: kotlin.ULong, 
        val `rows`: List<SafeDocument>, 
        val `cursor`: kotlin.ByteArray?
    ) : SafeAnswer() {
        override fun destroy() {
            Disposable.destroy(`revision`, `rows`, `cursor`)
        }

        companion object
    }

    /**
     * Mirrors Page but its rows are SafeVersion values, so code matching on either variant reads
     * the same three fields.
     */
    data class Versions (
        val `revision`: kotlin.ULong, 
        val `rows`: List<SafeVersion>, 
        val `cursor`: kotlin.ByteArray?
    ) : SafeAnswer() {
        override fun destroy() {
            Disposable.destroy(`revision`, `rows`, `cursor`)
        }

        companion object
    }

    data class Sheet (
        val `text`: kotlin.ByteArray, 
        val `firstGroup`: kotlin.UInt, 
        val `secondGroup`: kotlin.UInt
    ) : SafeAnswer() {
        override fun destroy() {
            Disposable.destroy(`text`, `firstGroup`, `secondGroup`)
        }

        companion object
    }

    data class Reader(
        val `reader`: SafeReader
    ) : SafeAnswer() {
        override fun destroy() {
            Disposable.destroy(`reader`)
        }

        companion object
    }

    data class Details(
        val `details`: SafeDetails
    ) : SafeAnswer() {
        override fun destroy() {
            Disposable.destroy(`details`)
        }

        companion object
    }

    data class Operation(
        val `operation`: kotlin.ByteArray
    ) : SafeAnswer() {
        override fun destroy() {
            Disposable.destroy(`operation`)
        }

        companion object
    }

    /**
     * verifiedAt may be null and is passed to destroy as it stands.
     */
    data class ArchiveDate(
        val `verifiedAt`: kotlin.Long?
    ) : SafeAnswer() {
        override fun destroy() {
            Disposable.destroy(`verifiedAt`)
        }

        companion object
    }

    data class Door(
        val `state`: kotlin.String
    ) : SafeAnswer() {
        override fun destroy() {
            Disposable.destroy(`state`)
        }

        companion object
    }

    data class TerminationDone(
        val `complete`: kotlin.Boolean
    ) : SafeAnswer() {
        override fun destroy() {
            Disposable.destroy(`complete`)
        }

        companion object
    }

    /**
     * The empty companion lets other code attach extension functions to SafeAnswer itself, just as
     * the empty nested companions allow for each variant.
     */
    companion object
}
