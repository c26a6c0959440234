/*
 * Contract for showing a ProjectPage with an OAX instance and a formatter factory, and for
 * registering the listener that receives selected ProjectPageActions.
 */
package app.project.action

import app.format2.FormatterFactory
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.project.ProjectPage

interface ProjectPageOpener {
    /**
     * Opens the project page
     */
    fun open(oax: OAX, formatterFactory: FormatterFactory, projectPage: ProjectPage)

    /**
     * Sets the [ProjectPageActionListener]
     */
    fun setActionListener(projectPageActionListener: ProjectPageActionListener)
}
