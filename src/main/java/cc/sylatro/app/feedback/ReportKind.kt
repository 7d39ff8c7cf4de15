/*
 * Report kinds by string id; of returns null for unmatched ids.
 */
package cc.sylatro.app.feedback

enum class ReportKind(val id: String) {
    BUG("bug"), FEATURE("feature");
    companion object { fun of(id: String?) = values().firstOrNull { it.id == id } }
}
