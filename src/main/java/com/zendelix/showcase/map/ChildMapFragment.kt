package com.zendelix.showcase.map

import androidx.fragment.app.Fragment

/** A view-less child entry that a map module keeps on its back stack while the map filter is hidden. */
class ChildMapFragment : Fragment()
