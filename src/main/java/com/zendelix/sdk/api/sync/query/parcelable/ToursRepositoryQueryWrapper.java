/*
 * Parcels a ToursRepositoryQuery. After the base fields it writes the required label set and then
 * the forbidden label set, each as a list of label names. readParcel reads them back in that same
 * order after fillWithBaseData, so swapping either pair of calls would exchange the two sets.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.objects.ooi.Label;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Parcelable wrapper for ToursRepositoryQuery.
 */
class ToursRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<ToursRepositoryQuery> {

  private ToursRepositoryQueryWrapper(Parcel parcel) {
    super(parcel);
  }

  public ToursRepositoryQueryWrapper(ToursRepositoryQuery query) {
    super(query);
  }

  @Override
  public ToursRepositoryQuery readParcel(Parcel parcel) {
    final ToursRepositoryQuery.Builder builder = ToursRepositoryQuery.builder();
    fillWithBaseData(parcel, builder);
    // The first readLabels call yields the required labels and the second yields the forbidden
    // ones, matching writeParcel.
    builder.requiredLabels(readLabels(parcel)).forbiddenLabels(readLabels(parcel));
    return builder.build();
  }

  @Override
  public void writeParcel(ToursRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
    writeLabels(query.getRequiredLabels(), parcel);
    writeLabels(query.getForbiddenLabels(), parcel);
  }

  /**
   * Rebuilds a set from the name list with Label.valueOf. The LinkedHashSet keeps the list order
   * and turns a name repeated in the list into a single label.
   */
  private static Set<Label> readLabels(Parcel parcel) {
    final List<String> names = new ArrayList<>();
    parcel.readStringList(names);
    final Set<Label> labels = new LinkedHashSet<>();
    for (String name : names) {
      labels.add(Label.valueOf(name));
    }
    return labels;
  }

  /**
   * Stores each label by name(), in the set's iteration order. The set must be non-null, because
   * the loop iterates it.
   */
  private static void writeLabels(Set<Label> labels, Parcel parcel) {
    final List<String> names = new ArrayList<>();
    for (Label label : labels) {
      names.add(label.name());
    }
    parcel.writeStringList(names);
  }

  public static final Parcelable.Creator<ToursRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<ToursRepositoryQueryWrapper>() {
    @Override
    public ToursRepositoryQueryWrapper createFromParcel(Parcel source) {
      return new ToursRepositoryQueryWrapper(source);
    }

    @Override
    public ToursRepositoryQueryWrapper[] newArray(int size) {
      return new ToursRepositoryQueryWrapper[size];
    }
  };
}
