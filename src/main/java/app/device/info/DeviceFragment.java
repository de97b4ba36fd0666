/*
 * Shows a device's name, serial number, product id and group and parameter counts in five text
 * views. The fragment becomes its DevicePresenter's view once the views are found, asks it to
 * refresh on every resume, and detaches before the views are destroyed. Each setter posts its
 * update to the main thread, so the presenter may call it from any thread. clear empties the views
 * and drops the presenter's info, so a later resume shows nothing stale.
 */
package app.device.info;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dk.dravavia.fttool.R;

public class DeviceFragment extends Fragment implements DeviceView {

    /**
     * Bound to the main looper, so posted setter updates run on the UI thread whatever thread
     * calls the setters.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DevicePresenter presenter = new DevicePresenter();

    public View rootView;

    public TextView deviceNameTv;
    public TextView serialNumberTv;
    public TextView productIdTv;
    public TextView numberOfGroupsTv;
    public TextView numberOfParametersTv;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.rootView = inflater.inflate(R.layout.fragment_device, container, false);
        this.deviceNameTv = this.rootView.findViewById(R.id.deviceNameTv);
        this.serialNumberTv = this.rootView.findViewById(R.id.serialNumberTv);
        this.productIdTv = this.rootView.findViewById(R.id.productIdTv);
        this.numberOfGroupsTv = this.rootView.findViewById(R.id.numberOfGroupsTv);
        this.numberOfParametersTv = this.rootView.findViewById(R.id.numberOfParametersTv);
        // Registered only after every text view is set, so the refresh from onResume finds them
        // ready.
        presenter.view = this;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Does nothing until info has been set, so a resume before any read leaves the fields
        // empty.
        presenter.refresh();
    }

    @Override
    public void onDestroyView() {
        // Detached before the view is destroyed, so a later refresh returns early instead of
        // reaching released views.
        this.presenter.view = null;
        super.onDestroyView();
    }

    /**
     * Empties the fields before a new read and drops the info, so a resume does not refill them.
     */
    public void clear() {
        // Before onCreateView the text views are still null; in that case neither the fields nor
        // the info are touched.
        if (this.rootView != null) {
            this.deviceNameTv.setText("");
            this.serialNumberTv.setText("");
            this.productIdTv.setText("");
            this.numberOfGroupsTv.setText("");
            this.numberOfParametersTv.setText("");
            this.presenter.info = null;
        }
    }

    @Override
    public void setSerialNumber(String val) {
        this.handler.post(() -> this.serialNumberTv.setText(val));
    }

    @Override
    public void setDeviceName(String val) {
        this.handler.post(() -> this.deviceNameTv.setText(val));
    }

    @Override
    public void setProductId(int val) {
        this.handler.post(() -> this.productIdTv.setText(String.valueOf(val)));
    }

    @Override
    public void setNumberOfGroups(int val) {
        this.handler.post(() -> this.numberOfGroupsTv.setText(String.valueOf(val)));

    }

    @Override
    public void setNumberOfParameters(int val) {
        this.handler.post(() -> this.numberOfParametersTv.setText(String.valueOf(val)));
    }
}
