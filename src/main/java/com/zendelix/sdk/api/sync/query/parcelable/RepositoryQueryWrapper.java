/*
 * Wraps a repository query of any concrete type so it can travel in an Android Parcel. writeParcel
 * writes the query's Repository.Type ordinal as an int, then uses the query's apply visitor to
 * pick the matching type-specific wrapper and writes that as a nested Parcelable. readParcel
 * reverses this: it reads the ordinal, maps it back through Repository.Type.values(), and switches
 * on the type to read the same wrapper and unwrap its value. The int and the nested wrapper must
 * stay in that order and must pair the same way on both sides.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PelvaNixRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.GastronomiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQueryAction;
import com.zendelix.sdk.api.sync.query.SocialFollowersRepositoryQuery;
import com.zendelix.sdk.api.sync.query.SocialFollowingRepositoryQuery;
import com.zendelix.sdk.api.sync.query.SocialGroupsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TeamActivitiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Holds a RepositoryQuery of any concrete type; the value given to the public constructor is what
 * writeParcel serializes.
 */
public class RepositoryQueryWrapper extends BaseParcelableWrapper<RepositoryQuery> {

    public RepositoryQueryWrapper(RepositoryQuery value) {
        super(value);
    }

    /**
     * Private, so instances rebuilt from a parcel come only through CREATOR.createFromParcel.
     */
    private RepositoryQueryWrapper(Parcel source) {
        super(source);
    }

    @Override
    public RepositoryQuery readParcel(Parcel source) {
        // Stays null, and null is returned, when the decoded type has no case in the switch below.
        RepositoryQuery query = null;

        // The ordinal index works only while the enum's constant order is the same when reading as
        // when writing; inserting or reordering constants shifts every mapping, and an index
        // outside values() throws ArrayIndexOutOfBoundsException. For example, an int of 0 selects
        // values()[0], whichever constant is declared first.
        Repository.Type type = Repository.Type.values()[source.readInt()];
        switch (type) {
            // Each case reads the nested parcelable with its wrapper's own class loader, casts it
            // to that wrapper and unwraps it with value(). The cast throws ClassCastException if
            // writeParcel wrote a different wrapper for this type.
            case TOURS:
                query = ((ToursRepositoryQueryWrapper) source.readParcelable(ToursRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            case TRACKS:
                query = ((TracksRepositoryQueryWrapper) source.readParcelable(TracksRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            case CONDITIONS:
                query = ((ConditionsRepositoryQueryWrapper) source.readParcelable(ConditionsRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            case POIS:
                query = ((PoisRepositoryQueryWrapper) source.readParcelable(PoisRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            case GASTRONOMIES:
                query = ((GastronomiesRepositoryQueryWrapper) source.readParcelable(GastronomiesRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            case BASKETS:
                query = ((BasketsRepositoryQueryWrapper) source.readParcelable(BasketsRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            case COMMENTS:
                query = ((CommentsRepositoryQueryWrapper) source.readParcelable(CommentsRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            case FACILITIES:
                query = ((FacilitiesRepositoryQueryWrapper) source.readParcelable(FacilitiesRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            case PURCHASES:
                query = ((PurchasesRepositoryQueryWrapper) source.readParcelable(PurchasesRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            case MY_MAP:
                query = ((MyMapRepositoryQueryWrapper) source.readParcelable(MyMapRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            case STARRED_BASKETS:
                query = ((StarredBasketsRepositoryQueryWrapper) source.readParcelable(StarredBasketsRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            case TASKS:
                query = ((TasksRepositoryQueryWrapper) source.readParcelable(TasksRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            case IMAGES:
                query = ((ImagesRepositoryQueryWrapper) source.readParcelable(ImagesRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            // The BUDDY_BEACON case reads a PelvaNix wrapper, so this round-trips only if the
            // query written by the PelvaNix handle below reports BUDDY_BEACON from getType().
            case BUDDY_BEACON:
                query = ((PelvaNixRepositoryQueryWrapper) source.readParcelable(PelvaNixRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            case CHALLENGES:
                query = ((ChallengesRepositoryQueryWrapper) source.readParcelable(ChallengesRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            case SOCIAL_GROUPS:
                query = ((SocialGroupsRepositoryQueryWrapper) source.readParcelable(SocialGroupsRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            case TEAM_ACTIVITIES:
                query = ((TeamActivitiesRepositoryQueryWrapper) source.readParcelable(TeamActivitiesRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            case SOCIAL_FOLLOWING:
                query = ((SocialFollowingRepositoryQueryWrapper) source.readParcelable(SocialFollowingRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

            case SOCIAL_FOLLOWERS:
                query = ((SocialFollowersRepositoryQueryWrapper) source.readParcelable(SocialFollowersRepositoryQueryWrapper.class.getClassLoader())).value();
                break;

        }

        return query;
    }

    /**
     * Writes two items in a fixed order, the type ordinal and then one nested wrapper, and
     * readParcel consumes them in the same order; flags are passed on unchanged to the nested
     * write.
     */
    @Override
    public void writeParcel(final RepositoryQuery value, final Parcel source, final int flags) {
        // With TOURS as the query's type, the ordinal written here later selects the TOURS case,
        // which reads a ToursRepositoryQueryWrapper.
        source.writeInt(value.getType().ordinal());

        // apply calls back exactly one handle overload, the one for the query's concrete class, as
        // the query classes' apply methods pass this to action.handle. Adding a query type
        // therefore needs a new handle here, a new wrapper and a new case in readParcel.
        value.apply(new RepositoryQueryAction() {
            @Override
            public void handle(ToursRepositoryQuery query) {
                // Each handle writes a fresh type-specific wrapper around the query as the nested
                // parcelable that the matching case in readParcel expects.
                source.writeParcelable(new ToursRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(TracksRepositoryQuery query) {
                source.writeParcelable(new TracksRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(BasketsRepositoryQuery query) {
                source.writeParcelable(new BasketsRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(CommentsRepositoryQuery query) {
                source.writeParcelable(new CommentsRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(ConditionsRepositoryQuery query) {
                source.writeParcelable(new ConditionsRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(PoisRepositoryQuery query) {
                source.writeParcelable(new PoisRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(GastronomiesRepositoryQuery query) {
                source.writeParcelable(new GastronomiesRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(FacilitiesRepositoryQuery query) {
                source.writeParcelable(new FacilitiesRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(TasksRepositoryQuery query) {
                source.writeParcelable(new TasksRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(PurchasesRepositoryQuery query) {
                source.writeParcelable(new PurchasesRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(MyMapRepositoryQuery query) {
                source.writeParcelable(new MyMapRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(StarredBasketsRepositoryQuery query) {
                source.writeParcelable(new StarredBasketsRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(ImagesRepositoryQuery query) {
                source.writeParcelable(new ImagesRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(PelvaNixRepositoryQuery query) {
                source.writeParcelable(new PelvaNixRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(ChallengesRepositoryQuery query) {
                source.writeParcelable(new ChallengesRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(SocialGroupsRepositoryQuery query) {
                source.writeParcelable(new SocialGroupsRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(TeamActivitiesRepositoryQuery query) {
                source.writeParcelable(new TeamActivitiesRepositoryQueryWrapper(query), flags);
            }

            // Followers and following each get their own wrapper, so that the SOCIAL_FOLLOWERS and
            // SOCIAL_FOLLOWING cases in readParcel cast to the right class.
            @Override
            public void handle(SocialFollowersRepositoryQuery query) {
                source.writeParcelable(new SocialFollowersRepositoryQueryWrapper(query), flags);
            }

            @Override
            public void handle(SocialFollowingRepositoryQuery query) {
                source.writeParcelable(new SocialFollowingRepositoryQueryWrapper(query), flags);
            }
        });
    }

    /**
     * Android requires this public static CREATOR field to rebuild the wrapper from a parcel;
     * createFromParcel goes through the private constructor, and newArray supplies typed arrays of
     * the requested size.
     */
    public static final Parcelable.Creator<RepositoryQueryWrapper> CREATOR = new Parcelable.Creator<RepositoryQueryWrapper>() {
        @Override
        public RepositoryQueryWrapper createFromParcel(Parcel source) {
            return new RepositoryQueryWrapper(source);
        }

        @Override
        public RepositoryQueryWrapper[] newArray(int size) {
            return new RepositoryQueryWrapper[size];
        }
    };
}
