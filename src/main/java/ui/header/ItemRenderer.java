/*
 * Base for renderers that inflate one layout resource into a LayoutHolder under the given parent
 * at construction, and keep the context and Glide requests for subclasses. Binding an item and its
 * selected flag is left to subclasses.
 */
package ui.header;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.view.inflate.LayoutHolder;

import com.zendelix.sdk.GlideRequests;

public abstract class ItemRenderer<T> {

    public final Context context;

    public final GlideRequests glide;

    public final LayoutHolder binding;

    public ItemRenderer(int resource, Context context, GlideRequests glide, ViewGroup parent) {
        this.context = context;
        this.glide = glide;
        this.binding = LayoutHolder.inflate(resource, LayoutInflater.from(context), parent);
    }

    /**
     * SelectionAdapter calls this before bindItem, passing whether the value is in its selection
     * list.
     */
    public abstract void bindState(T value, boolean selected);

    public abstract void bindItem(T value);

    public Context getContext() {
        return context;
    }

    public GlideRequests getGlide() {
        return glide;
    }

    public LayoutHolder getBinding() {
        return binding;
    }

    public String getString(int id) {
        return getContext().getString(id);
    }
}
