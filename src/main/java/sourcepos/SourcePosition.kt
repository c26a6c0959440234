/*
 * Holds an immutable, serializable line and column pair with value equality. The hash is 31 * line
 * + column, so (2, 3) hashes to 65. invalid() returns one shared (-1, -1) instance.
 */
package sourcepos

import java.io.Serializable

class SourcePosition(
    val line: Int,
    val column: Int
) : Serializable {

    companion object {
        private val INVALID = SourcePosition(-1, -1)

        fun invalid() = INVALID
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SourcePosition) return false

        if (line != other.line) return false
        if (column != other.column) return false

        return true
    }

    override fun hashCode(): Int {
        var result = line
        result = 31 * result + column
        return result
    }

    override fun toString(): String {
        return "Position(line=$line, column=$column)"
    }
}
