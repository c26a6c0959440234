/*
 * Checks that an EmptyStateBuilder survives a Parcel round trip, as fragment arguments need. It
 * then checks the view built from the copy: its children show the title and a button wired to the
 * click callback.
 */
package app.pages

import android.app.Application
import android.os.Parcel
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.menu.MenuType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EmptyStateBuilderTest {

    @Test
    fun survivesTheFragmentArgumentsAndShowsItsParts() {
        // text() fills the message that is read back below.
        val state = EmptyStateBuilder.builder().title("Nothing here").text("Add a tour")
            .buttonText("Discover").buttonAction(MenuType.values().first()).build()
        val parcel = Parcel.obtain()
        state.writeToParcel(parcel, 0)
        // Reading must restart at position 0, where writeToParcel began writing.
        parcel.setDataPosition(0)
        val copy = EmptyStateBuilder.CREATOR.createFromParcel(parcel)
        assertEquals("Add a tour", copy.message)
        assertEquals(MenuType.values().first(), copy.buttonAction)

        var clicked = false
        // Child 0 is the title and child 2 is the button; the lambda is what the button runs when
        // clicked.
        val view = copy.createView(RuntimeEnvironment.getApplication()) { clicked = true } as ViewGroup
        assertEquals("Nothing here", (view.getChildAt(0) as TextView).text)
        (view.getChildAt(2) as Button).performClick()
        assertEquals(true, clicked)

        // showButton(false) wins over a set button text, so the message is left as the only child.
        val noButton = EmptyStateBuilder.create().setMessage("m").showButton(false).buttonText("x").build()
            .createView(RuntimeEnvironment.getApplication()) as ViewGroup
        assertEquals(1, noButton.childCount)
        assertFalse(noButton.getChildAt(0) is Button)
    }
}
