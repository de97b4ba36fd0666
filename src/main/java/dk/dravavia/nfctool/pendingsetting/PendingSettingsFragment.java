/*
 * Screen fragment that lists settings queued for writing, backed by a PendingSettingsPresenter
 * that owns the list and pushes it back through displayPendingSettings after each add or remove.
 * Buttons let the user copy every setting of the parent tab's current device into the queue,
 * dismiss the whole queue, or save and load it as serialized byte records in a private file. The
 * parent WlrTabsFragment is held weakly and set with setParentFragment; it receives the badge
 * count and answers whether settings are pending, so it must be set before any button or presenter
 * callback runs. Save and load are offered one at a time: save while the queue is non-empty, load
 * while it is empty.
 */
package dk.dravavia.nfctool.pendingsetting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import app.groups.DeviceGroup;
import app.nfc.TagParser;
import app.setting.Setting;
import dk.dravavia.nfctool.R;
import dk.dravavia.nfctool.util.adapter.PendingSettingsRecyclerAdapter;
import dk.dravavia.nfctool.wlr.WlrTabsFragment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

public class PendingSettingsFragment extends Fragment implements PendingSettingsView {

    private RecyclerView settingsRecycler;
    private Button btnHandlePendings, btnSavePendings, btnLoadPendings;
    private TagParser nfcParser;

    /**
     * Main-thread handler, so view updates posted from presenter callbacks run on the UI thread
     * whichever thread calls in.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * The presenter is created with the fragment, so the pending list outlives view recreation; it
     * is attached in onCreateView and detached in onDestroyView.
     */
    private final PendingSettingsPresenter pendingSettingsPresenter = new PendingSettingsPresenter();
    private WeakReference<WlrTabsFragment> tabsFragmentWeakReference;
    private PendingSettingsRecyclerAdapter pendingSettingsRecyclerAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pending_settings, container, false);
        settingsRecycler = rootView.findViewById(R.id.pendingSettingsList);

        settingsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        settingsRecycler.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        settingsRecycler.setItemAnimator(new DefaultItemAnimator());
        settingsRecycler.setSaveEnabled(true);
        // From here on each add or remove on the presenter redraws the list through
        // displayPendingSettings.
        pendingSettingsPresenter.onViewAttached(this);
        nfcParser = new TagParser();

        btnHandlePendings = rootView.findViewById(R.id.btnHandlePendings);
        btnHandlePendings.setOnClickListener(v -> onBtnHandlePendings());

        btnSavePendings = rootView.findViewById(R.id.btnSavePendings);
        btnSavePendings.setOnClickListener(v -> onBtnSavePendings());
        // Buttons start in the empty-queue state, with save off and load on; updateBadgeCount
        // flips them once the count changes.
        btnSavePendings.setEnabled(false);

        btnLoadPendings = rootView.findViewById(R.id.btnLoadPendings);
        btnLoadPendings.setOnClickListener(v -> onBtnLoadPendings());
        btnLoadPendings.setEnabled(true);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detach first so presenter updates stop reaching this fragment once its views are gone.
        pendingSettingsPresenter.onViewDetached();
        super.onDestroyView();
    }

    //----------------------- PendingSettingsView ------------------------------------------------//

    @Override
    public void displayPendingSettings(List<Setting> pendingSettings) {
        // Builds a fresh adapter on each update rather than notifying the old one; the list passed
        // in is the presenter's live list.
        uiHandler.post(() -> {
            pendingSettingsRecyclerAdapter = new PendingSettingsRecyclerAdapter(pendingSettings);
            // The size is read when the listener fires, not when it is registered.
            pendingSettingsRecyclerAdapter.setOnRemoveListener(() -> updateBadgeCount(pendingSettings.size()));
            // Passing true discards and recycles the old adapter's views instead of reusing them.
            settingsRecycler.swapAdapter(pendingSettingsRecyclerAdapter, true);
            updateBadgeCount(pendingSettings.size());
        });
    }

    @Override
    public void clearCurrentValues() {
        // Skipped when no adapter has been built yet, meaning nothing was displayed; the parent
        // count is reset either way.
        if (pendingSettingsRecyclerAdapter != null) {
            uiHandler.post(() -> pendingSettingsRecyclerAdapter.clear());
        }
        if (tabsFragmentWeakReference.get() != null) {
            tabsFragmentWeakReference.get().setPendingSettingsCount(0);
        }
    }

    /**
     * Asks for confirmation, then writes each pending setting as one byte[] object to the private
     * file nfctool, replacing its earlier contents.
     */
    public void onBtnSavePendings(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.save_all_pending);
        builder.setPositiveButton(R.string.save_cap, (dialog, which) -> {
            // Counts records written; on an exception the loop stops, the trace is printed and the
            // snackbar reports how many got through, for example 3 of 5.
            int i = 0;
            try (FileOutputStream fouts = getActivity().openFileOutput("nfctool", Context.MODE_PRIVATE);
                 ObjectOutputStream oos = new ObjectOutputStream(fouts)) {
                for (Setting setting : getPendingSetting()) {
                    // Serialized setting followed by its 2-byte address
                    byte[] tmp = nfcParser.serializeEntry(setting);
                    byte[] address = TagParser.shortToBytes(setting.key);
                    byte[] record = new byte[tmp.length+address.length];
                    System.arraycopy(tmp,0,record,0,tmp.length);
                    System.arraycopy(address,0,record,tmp.length,address.length);
                    // Each record is a separate writeObject call, and the load loop reads them
                    // back one at a time.
                    oos.writeObject(record);
                    i++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Snackbar.make(settingsRecycler,getResources().getString(R.string.saved_pending_settings) +": "+i,Snackbar.LENGTH_LONG).show();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads records back from nfctool and appends each as a pending setting; no confirmation is
     * asked.
     */
    public void onBtnLoadPendings(){
        int i = 0;
        try(FileInputStream fin = getActivity().openFileInput("nfctool");
            ObjectInputStream objectInputStream = new ObjectInputStream(fin)){
            Object record;
            // Reads until the end of the stream throws
            do{
                // No count is stored, so the loop ends when readObject throws at the end of the
                // file; that exception is swallowed below and i holds the number appended.
                record = objectInputStream.readObject();
                // Each record is parsed as a single entry, and only its first parsed setting is
                // kept.
                List<Setting> list = nfcParser.parseEntries((byte[])record,1);
                byte[] address = new byte[2];
                // The key is taken from the bytes at offsets 84 and 85 and overwrites the parsed
                // setting's key.
                address[0] = ((byte[])record)[84];
                address[1] = ((byte[])record)[85];
                list.get(0).key = TagParser.bytesToShort(address);
                // Each append makes the presenter redraw the list and update the badge.
                appendSetting(list.get(0));
                i++;
            }while (record!=null);
        }catch (Exception e){
            e.printStackTrace();
        }
        Snackbar.make(settingsRecycler,getResources().getString(R.string.loaded_pending_settings) +": "+i,Snackbar.LENGTH_LONG).show();
    }

    /**
     * The button's current label decides the action: reuse copies the device's settings into the
     * queue; any other label dismisses all after confirmation.
     */
    public void onBtnHandlePendings(){
        if(tabsFragmentWeakReference.get()!=null){
            String currentText = btnHandlePendings.getText().toString();

            if(currentText.equals(getResources().getString(R.string.btn_reuse_current_settings))){
                // Copying happens only into an empty queue; otherwise the snackbar reports 0
                // added.
                if(!tabsFragmentWeakReference.get().hasPendingSettings()){
                    // Posted 100 ms later on the current looper; the click runs on the main
                    // thread, so this is the UI looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int i = 0;
                            // Walks every group of the parent's device and queues each setting in
                            // order, and each append redraws the list.
                            for(DeviceGroup group : tabsFragmentWeakReference.get().getDevice().groups){
                                for(Setting setting : group.devices){
                                    appendSetting(setting);
                                    i++;
                                }
                            }
                            Snackbar.make(settingsRecycler,getResources().getString(R.string.added_pending_settings) +": "+i,Snackbar.LENGTH_LONG).show();
                            btnHandlePendings.setText(R.string.btn_dismiss_all);
                        }
                    },100);
                }else {
                    Snackbar.make(settingsRecycler,getResources().getString(R.string.added_pending_settings) +": "+0,Snackbar.LENGTH_LONG).show();
                }

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.dismiss_all_pending);
                builder.setPositiveButton(R.string.dismiss, (dialog, which) -> {
                    // The count is taken before clearing, for the snackbar; afterwards the
                    // adapter's count drives the badge and button state.
                    int i = pendingSettingsRecyclerAdapter.getItemCount();
                    pendingSettingsRecyclerAdapter.clear();
                    tabsFragmentWeakReference.get().setPendingSettingsCount(0);
                    Snackbar.make(settingsRecycler,getResources().getString(R.string.dismissed_pending_settings) +": "+i,Snackbar.LENGTH_LONG).show();
                    updateBadgeCount(pendingSettingsRecyclerAdapter.getItemCount());
                });
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
                AlertDialog alert = builder.create();
                alert.show();
            }

            // Runs right after the click, before the delayed copy or the dialog choice, so it
            // reflects the queue at click time; updateBadgeCount later sets the final state.
            if(tabsFragmentWeakReference.get().hasPendingSettings()){
                btnHandlePendings.setText(R.string.btn_dismiss_all);
                btnSavePendings.setEnabled(true);
                btnLoadPendings.setEnabled(false);
            }else {
                btnHandlePendings.setText(R.string.btn_reuse_current_settings);
                btnSavePendings.setEnabled(false);
                btnLoadPendings.setEnabled(true);
            }
        }
    }

    /**
     * Goes through the presenter so its list stays the single source shown by the adapter.
     */
    public void appendSetting(Setting setting){
        pendingSettingsPresenter.addSetting(setting);
    }

    public void removePendingSetting(Setting setting){
        pendingSettingsPresenter.removeSetting(setting);
    }

    /**
     * A weak reference, so this fragment does not keep the parent alive; it must be set before the
     * fragment is used.
     */
    public void setParentFragment(WlrTabsFragment fragment){
        tabsFragmentWeakReference = new WeakReference<>(fragment);
    }

    /**
     * Sets the parent's badge, then puts the buttons in one of two states: a non-empty queue gives
     * dismiss with save on and load off, an empty one gives reuse with save off and load on.
     */
    public void updateBadgeCount(int count){

        if (tabsFragmentWeakReference.get() != null) tabsFragmentWeakReference.get().setPendingSettingsCount(count);

        if(count>0){
            btnHandlePendings.setText(R.string.btn_dismiss_all);
            btnSavePendings.setEnabled(true);
            btnLoadPendings.setEnabled(false);
        }else{
            btnHandlePendings.setText(R.string.btn_reuse_current_settings);
            btnSavePendings.setEnabled(false);
            btnLoadPendings.setEnabled(true);
        }
    }

    /**
     * Returns the presenter's live list, not a copy.
     */
    public List<Setting> getPendingSetting(){
        return pendingSettingsPresenter.getPendingSettings();
    }
}
