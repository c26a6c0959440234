/*
 * Searches a category tree for categories whose ids appear in a given collection, walking it
 * depth-first, and looks up a single category through the same search.
 */
package com.zendelix.sdk.utils.extensions

import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.utils.CollectionUtils

/**
 * @return a list of matching categories
 */
@OptIn(ExperimentalStdlibApi::class)
public fun CategoryTree.findCategories(ids: Collection<String>): List<CategoryTree> =
    buildList {
        if (this@findCategories.id in ids) {
            add(this@findCategories)
        }
        this@findCategories.categories.forEach { category ->
            when {
                // A matching child is added without descending into it, so its own descendants are
                // never examined; only non-matching children that have subcategories are recursed
                // into.
                category.id in ids -> add(category)
                category.categories.isNotEmpty() -> addAll(
                    category.findCategories(
                        ids
                    )
                )
            }
        }
    }

@Suppress("unused")
public fun CategoryTree.findCategory(id: String): CategoryTree? =
    this.findCategories(CollectionUtils.wrap(id)).firstOrNull()
