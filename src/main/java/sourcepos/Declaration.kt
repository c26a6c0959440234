/*
 * Pairs a declaration's name with its SourcePosition.
 */
package sourcepos

interface Declaration {

    val position: SourcePosition

    val name: String
}
