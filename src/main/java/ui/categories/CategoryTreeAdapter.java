/*
 * Lists CategoryTree entries in a RecyclerView, one row per entry, showing only the title with the
 * image hidden, and passes row clicks to an optional ItemClickListener. addTrees appends and clear
 * empties, and each of them then refreshes the whole list.
 */
package ui.categories;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.sdk.objects.category.CategoryTree;

import de.geomobile.tourinfo.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CategoryTreeAdapter extends RecyclerView.Adapter<CategoryTreeAdapter.ViewHolder> {

    /**
     * The rows in display order; the adapter position indexes directly into this list.
     */
    public final List<CategoryTree> trees = new ArrayList<>();

    public ItemClickListener listener;

    public void addTrees(Collection<CategoryTree> trees) {
        this.trees.addAll(trees);
        // A full refresh is used because the appended range is not passed to the view.
        notifyDataSetChanged();
    }

    public void clear() {
        trees.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final CategoryTree tree = trees.get(position);

        // The image is hidden on every bind, so a recycled row never shows an image.
        holder.categoryImage.setVisibility(View.GONE);
        final TextView text = holder.categoryText;
        text.setText(tree.getTitle());

        // The click handler captures this row's tree and reads the listener only when a click
        // happens, so a listener set later still receives it.
        holder.itemView.setOnClickListener(view -> notifyItemClicked(tree, view));
    }

    private void notifyItemClicked(CategoryTree category, View view) {
        // Clicks are dropped while no listener is set.
        if (listener != null) {
            listener.onCategoryClicked(category);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view is not attached here, because RecyclerView adds the row view itself.
        View boundView = inflater.inflate(R.layout.list_item_category_tree, parent, false);
        return new ViewHolder(boundView);
    }

    @Override
    public int getItemCount() {
        return trees.size();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView categoryImage;
        public final TextView categoryText;


        public ViewHolder(View view) {
            super(view);
            categoryImage = view.findViewById(R.id.image_category);
            categoryText = view.findViewById(R.id.text_category);
        }
    }

    public interface ItemClickListener {
        void onCategoryClicked(CategoryTree category);
    }
}
