/*
 * A fragment that lists pending settings in a RecyclerView, keeps them in a PendingStore and acts
 * as that store's listener. addSetting, removeSetting and clear change store.settings and then
 * call onPendingChanged, which posts an adapter rebuild and a button refresh to the main thread.
 * The handle button either copies the host's pending block in through PendingAddTask or dismisses
 * everything, and save and load move the list to and from the private file "nfctool". onCreateView
 * must run before any change arrives, since it builds the views and registers the listener that
 * onDestroyView removes.
 */
package app.pending;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.nfc.TagParser;
import app.setting.Setting;
import app.ui.adapter.PendingAdapter;
import app.wlr.WlrTabsFragment;

import dk.dravavia.fttool.R;

import com.google.android.material.snackbar.Snackbar;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PendingFragment extends Fragment implements PendingListener {

    /**
     * Weak, so the host can go away first; the handle click and updateButtons check get() for
     * null, and it must be set before the view is used.
     */
    public WeakReference<WlrTabsFragment> hostRef;

    /**
     * Shared with PendingAddTask, which fills it through addSetting.
     */
    public final PendingStore store = new PendingStore();

    public RecyclerView list;
    public Button handleButton;
    public Button saveButton;
    public Button loadButton;

    public TagParser codec;
    
    /**
     * Bound to the main looper so onPendingChanged may be called from any thread and still touch
     * views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override public void onDestroyView() {
        // Unregisters before the views go away, so later changes to the kept settings post no
        // updates to destroyed views.
        store.listener = null;
        super.onDestroyView();
    }

    /** Construct a simple scrolling list "view" */
    @Override public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pending_settings, container, false);

        // create bindings for recycled views
        list = root.findViewById(R.id.pendingSettingsList);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        list.setItemAnimator(new DefaultItemAnimator());
        list.setSaveEnabled(true);
        // Registering here ties change notifications to the view's lifetime.
        store.listener = this;

        codec = new TagParser();

        // handle pending settings from device
        handleButton = root.findViewById(R.id.btnHandlePendings);
        handleButton.setOnClickListener(view -> {
            if( hostRef.get() != null ) {
                // The mode is chosen by the button's current label: the reuse label adds settings,
                // any other label opens the dismiss dialog.
                if( handleButton.getText().toString().equals(getResources().getString(R.string.btn_reuse_current_settings)) ) {
                    if( !hostRef.get().hasPendingSettings() ) {
                        // Runs on the click's looper after 100 ms, and only when the host reports
                        // no pending settings; otherwise the snackbar reports 0 added.
                        new Handler().postDelayed(new PendingAddTask(this), 100);
                    } else
                        Snackbar.make(list, getResources().getString(R.string.added_pending_settings)+": 0", Snackbar.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setTitle(R.string.dismiss_all_pending);
                    builder.setPositiveButton(R.string.dismiss, (dialog, which) -> {
                        // Counted before clearing so the snackbar reports how many were dropped;
                        // adapter is the one built by the last onPendingChanged.
                        int dismissed = adapter.getItemCount();
                        adapter.clearPendings();
                        hostRef.get().setPendingCount(0);
                        Snackbar.make(list, getResources().getString(R.string.dismissed_pending_settings)+": "+dismissed, Snackbar.LENGTH_LONG).show();
                        updateButtons(adapter.getItemCount());
                    });
                    builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
                    builder.create().show();
                }
                // Runs right after the click, before any dialog answer, so it reflects the host
                // state at that moment; the dismiss path calls updateButtons again afterwards.
                if( hostRef.get().hasPendingSettings() ) {
                    handleButton.setText(R.string.btn_dismiss_all);
                    saveButton.setEnabled(true);
                    loadButton.setEnabled(false);
                } else {
                    handleButton.setText(R.string.btn_reuse_current_settings);
                    saveButton.setEnabled(false);
                    loadButton.setEnabled(true);
                }
            }
        });

        // save pending settings to storage
        saveButton = root.findViewById(R.id.btnSavePendings);
        saveButton.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(R.string.save_all_pending);
            builder.setPositiveButton(R.string.save_cap, (dialog, which) -> {
                int saved = 0;
                // MODE_PRIVATE replaces the file, so each save holds only the current list. Each
                // record is one byte array: the serialized entry followed by the two key bytes.
                try (FileOutputStream fileOut = requireContext().openFileOutput("nfctool", Context.MODE_PRIVATE);
                     ObjectOutputStream objectOut = new ObjectOutputStream(fileOut)) {
                    for (Setting setting : store.settings) {
                        byte[] input_data = codec.serializeEntry(setting);
                        byte[] input_key = TagParser.shortToBytes(setting.key);
                        byte[] input = new byte[input_data.length + input_key.length];
                        System.arraycopy(input_data, 0, input, 0, input_data.length);
                        System.arraycopy(input_key, 0, input, input_data.length, input_key.length);
                        objectOut.writeObject(input);
                        saved++;
                    }
                } catch(Exception e) {
                    // A failure stops writing, and the snackbar still reports how many records had
                    // been passed to writeObject.
                    e.printStackTrace();
                }
                Snackbar.make(list, getResources().getString(R.string.saved_pending_settings)+": "+saved, Snackbar.LENGTH_LONG).show();
            });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                dialog.dismiss();
            });
            builder.create().show();
        });
        saveButton.setEnabled(false);

        // load pending settings from storage
        loadButton = root.findViewById(R.id.btnLoadPendings);
        loadButton.setOnClickListener(view -> {
            int loaded = 0;
            try (FileInputStream fileIn = requireContext().openFileInput("nfctool");
                 ObjectInputStream objectIn = new ObjectInputStream(fileIn)) {
                // Reading ends when readObject throws EOFException at the end of the stream; the
                // inner catch breaks on that and on any other failure, keeping settings already
                // added.
                while(true) { // it will read the object data from start to finish and generate EOFException
                    try {
                        byte[] data = (byte[]) objectIn.readObject();
                        // Asks for one entry per record and uses only the first.
                        ArrayList<Setting> settings = (ArrayList<Setting>) codec.parseEntries(data, 1);
                        byte[] key = new byte[2];
                        // The key is copied from bytes 84 and 85 of the record and replaces the
                        // parsed entry's key.
                        System.arraycopy(data, 84, key, 0, 2);
                        settings.get(0).key = TagParser.bytesToShort(key);
                        // Each load notifies the listener, so the adapter is rebuilt once per
                        // loaded setting.
                        addSetting(settings.get(0));
                        loaded++;
                        if (data == null) break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            Snackbar.make(list, getResources().getString(R.string.loaded_pending_settings)+": "+loaded, Snackbar.LENGTH_LONG).show();
        });
        // Starting state matches an empty list: load on, save off.
        loadButton.setEnabled(true);

        return root;
    }

    /**
     * Appends even when a setting with the same key is already present, then notifies the
     * listener.
     */
    public void addSetting(Setting setting) {
        store.settings.add(setting);
        if(store.listener!=null) store.listener.onPendingChanged(store.settings);
    }

    /** Removes at once, so the caller's next look at the list no longer finds it */
    public void removeSetting(Setting setting) {
        // ArrayList.remove uses Setting.equals, so this drops the first entry with the same key,
        // not necessarily this object.
        store.settings.remove(setting);
        if(store.listener!=null) store.listener.onPendingChanged(store.settings);
    }

    /** Empties the list before a new read */
    public void clear() {
        store.settings.clear();
        if(store.listener!=null) store.listener.onPendingChanged(store.settings);
    }

    public void clearPendings() {
        adapter.clearPendings();
    }

    /** Rebuilds the adapter from the given list on the main thread */
    public PendingAdapter adapter;
    /**
     * Posting keeps the rebuild on the main thread; the adapter gets the store's own list, not a
     * copy.
     */
    @Override public void onPendingChanged(final List<Setting> settings) {
        handler.post(() -> {
            adapter = new PendingAdapter(settings);
            // settings is the live list, so this callback reads its size at the time it fires.
            adapter.listener = () -> updateButtons(settings.size());
            // The true flag lets RecyclerView drop and recycle the old item views.
            list.swapAdapter(adapter, true);
            updateButtons(settings.size());
        });
    }

    /**
     * Also pushes the count to the host fragment when it is still alive. A non-empty list allows
     * save and dismiss, an empty one allows load and reuse.
     */
    public void updateButtons(int size) {
        // The host count is skipped when the host is gone, but the buttons are still refreshed.
        if( hostRef.get() != null )
            hostRef.get().setPendingCount(size);
        if( size > 0 ) {
            handleButton.setText(R.string.btn_dismiss_all);
            saveButton.setEnabled(true);
            loadButton.setEnabled(false);
        } else {
            handleButton.setText(R.string.btn_reuse_current_settings);
            saveButton.setEnabled(false);
            loadButton.setEnabled(true);
        }
    }

}
