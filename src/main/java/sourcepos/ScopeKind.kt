/*
 * The two scope kinds passed with each declaration report: package or classifier.
 */
package sourcepos

enum class ScopeKind {
    PACKAGE,
    CLASSIFIER
}
