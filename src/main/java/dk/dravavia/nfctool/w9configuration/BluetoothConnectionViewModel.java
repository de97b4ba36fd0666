package dk.dravavia.nfctool.w9configuration;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Bluetooth connection to a W9 device, shared by the W9 screens of one activity. Nothing in this
 * program connects it to a device, so its state reports no connection.
 */
public class BluetoothConnectionViewModel extends ViewModel {

    public enum ConnectionState {
        DISCONNECTED,
        UPDATING,
        UPDATED
    }

    private final MutableLiveData<ConnectionState> connectionStateLiveData = new MutableLiveData<>(ConnectionState.DISCONNECTED);

    public LiveData<ConnectionState> getConnectionStateLiveData() {
        return connectionStateLiveData;
    }

    public void disconnect() {
        connectionStateLiveData.setValue(ConnectionState.DISCONNECTED);
    }

    /**
     * Without a connected device there is nothing to hand the new values to.
     */
    public void setNewValuesForUpdate(String id, String domain, boolean storageModeOn) {
    }

    /**
     * Without a connected device there is nothing to update, so the state stays DISCONNECTED.
     */
    public void startW9Update() {
        connectionStateLiveData.setValue(ConnectionState.DISCONNECTED);
    }
}
