// Stand-in for androidx.core's Person (AAR, not served here): name and importance, turned into android.app.Person.
package androidx.core.app

class Person private constructor(val name: CharSequence?, val isImportant: Boolean) {

    fun toAndroidPerson(): android.app.Person =
        android.app.Person.Builder().setName(name).setImportant(isImportant).build()

    class Builder {
        private var name: CharSequence? = null
        private var important = false

        fun setName(name: CharSequence?) = apply { this.name = name }
        fun setImportant(important: Boolean) = apply { this.important = important }
        fun build() = Person(name, important)
    }
}
