/*
 * Shows each scanned W9Device as a row in a RecyclerView and reports taps back to the owner.
 * onCreateViewHolder inflates the row layout. The ViewHolder caches the row's four views and
 * installs a click handler. onBindViewHolder then fills those views from the device at that
 * position. The list passed to the constructor is kept by reference, so the owner must call the
 * adapter's notify methods after changing it. Taps reach the OnDeviceSelectedListener with the
 * device and its current adapter position.
 */
package dk.dravavia.nfctool.w9configuration.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.w9configuration.W9ScanningFragment;
import dk.dravavia.nfctool.w9configuration.model.W9Device;

import java.util.List;

public class W9ScanningAdapter extends RecyclerView.Adapter<W9ScanningAdapter.ViewHolder> {
    /**
     * Threshold for the signal icon. A device at -35 shows the icon, while one at exactly -40 or
     * at -60 does not, because the test in onBindViewHolder is strictly greater.
     */
    public static final int CLOSE_RANGE_RSSI_VALUE = -40;

    /**
     * Used to resolve string resources and drawables while binding rows.
     */
    private Context context;
    private List<W9Device> items;
    private OnDeviceSelectedListener onDeviceSelectedListener;

    public W9ScanningAdapter(Context context, List<W9Device> items, OnDeviceSelectedListener onDeviceSelectedListener) {
        this.context = context;
        this.items = items;
        this.onDeviceSelectedListener = onDeviceSelectedListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_w9_scanning_item_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        W9Device device = items.get(position);
        // A device whose protocol equals the fragment's connected-radio constant shows that
        // constant instead of its id. The domain is set to empty rather than left alone, because a
        // recycled holder would otherwise keep the previous row's domain text.
        if(device.getProtocol() != null && device.getProtocol().equals(W9ScanningFragment.CONNECTED_RADIO_PROTOCOL)) {
            holder.id.setText(W9ScanningFragment.CONNECTED_RADIO_PROTOCOL);
            holder.domain.setText("");
        } else {
            holder.id.setText(String.format(context.getString(R.string.fragment_w9_scanning_item_row_id), device.getId()));
            holder.domain.setText(String.format(context.getString(R.string.fragment_w9_scanning_item_row_domain), device.getDomain()));
        }
        holder.physicalId.setText(device.getPhysicalId());
        // Passing null clears the icon, which a recycled row needs if it showed the icon before.
        holder.rssi.setImageDrawable(device.getRssiLevel() > CLOSE_RANGE_RSSI_VALUE ? ContextCompat.getDrawable(context, R.drawable.ic_system_signal_4) : null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Listener for when a device is selected to be configured
     */
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(W9Device device, int position);
    }

    /**
     * ViewHolder for the items of the recycler view
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView physicalId;
        private TextView id;
        private TextView domain;
        private AppCompatImageView rssi;

        ViewHolder(View view) {
            super(view);
            physicalId = view.findViewById(R.id.uniqueId);
            id = view.findViewById(R.id.id);
            domain = view.findViewById(R.id.domain);
            rssi = view.findViewById(R.id.signalStrength);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While an item is being removed or a layout is pending, the position is
                    // NO_POSITION (-1). items.get(-1) would then throw, so such taps are dropped.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    onDeviceSelectedListener.onDeviceSelected(items.get(getAdapterPosition()), getAdapterPosition());
                }
            });
        }
    }
}
