package app.pages

import app.dialog2.BaseDialogFragment
import com.zendelix.sdk.objects.project.ProjectPage

/**
 * Pages opened from a project page.
 */
object ProjectPages {

    /** The page with the project page's whole description: its long text, else its short one. */
    @JvmStatic
    fun descriptionPath(projectPage: ProjectPage): BaseDialogFragment =
        DescriptionPageFactory.create(projectPage.title, projectPage.texts?.long ?: projectPage.texts?.short)
}
