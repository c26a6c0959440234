/*
 * Receives reports of named declarations, each with file path, position, enclosing scope name and
 * ScopeKind. The isEnabled flag is exposed alongside. NoOpDeclarationListener reports itself
 * disabled and ignores every call.
 */
package sourcepos

interface DeclarationListener {

    val isEnabled: Boolean

    fun reportDeclaration(
        filePath: String,
        position: SourcePosition,
        scopeFqName: String,
        scopeKind: ScopeKind,
        name: String
    )

    object NoOpDeclarationListener : DeclarationListener {

        override val isEnabled: Boolean = false

        override fun reportDeclaration(
            filePath: String,
            position: SourcePosition,
            scopeFqName: String,
            scopeKind: ScopeKind,
            name: String
        ) {
        }
    }
}
