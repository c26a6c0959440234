/*
 * Enumerates actions on a project page. Each constant carries them out itself; the single constant
 * opens a dialog for the page's description path and passes its own name along.
 */
package app.project.action

import app.pages.ProjectPages
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.showcase.framework.MapModuleFragment

enum class ProjectPageAction {
    OPEN_DESCRIPTION;

    fun perform(fragment: MapModuleFragment, projectPage: ProjectPage) {
        when (this) {
            OPEN_DESCRIPTION -> fragment.showDialog(ProjectPages.descriptionPath(projectPage), name)
        }
    }
}
