// Stand-in for the host's Health Connect system service ("healthconnect", the service the platform's
// android.health.connect.HealthConnectManager and so the Health Connect client talk to): it keeps the
// records apps insert, each under a new id, for as long as the host runs. Nothing else is offered.
package healthconnect;

import android.content.AttributionSource;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.IInsertRecordsResponseCallback;
import android.health.connect.aidl.InsertRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.internal.datatypes.RecordInternal;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class HealthConnectService extends IHealthConnectService.Default {
    /** The stored records, in the order they came in. */
    public final List<RecordInternal<?>> records = new CopyOnWriteArrayList<>();

    @Override
    public void insertRecords(AttributionSource source, RecordsParcel parcel, IInsertRecordsResponseCallback callback)
            throws RemoteException {
        List<String> ids = new ArrayList<>();
        for (RecordInternal<?> record : parcel.getRecords()) {
            record.setUuid(UUID.randomUUID());
            records.add(record);
            ids.add(record.getUuid().toString());
        }
        callback.onResult(new InsertRecordsResponseParcel(ids));
    }
}
