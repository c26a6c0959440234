/*
 * Exposes a nullable Declaration for whatever implements it.
 */
package sourcepos

interface DeclarationProvider {

    val declaration: Declaration?
}
