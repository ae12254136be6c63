/*
 * Lists the user's saved mixes from the local database and reacts to taps on them. onViewCreated
 * sets the MainActivity bottom bar and toolbar, then loads every mix and either fills the list
 * through MyMixAdapter or shows the empty message. The adapter calls back into onItemClick. A
 * delete asks for confirmation, removes the mix and rebuilds the view by detaching and
 * re-attaching the fragment. A play stores both voices in the AppManager singleton, stops current
 * playback and opens PlayerFragment.
 */
package com.sellevia.hypnosisandroid.feature.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.MainActivity;
import com.sellevia.hypnosisandroid.feature.adapter.MyMixAdapter;
import com.sellevia.hypnosisandroid.feature.db.DbFactory;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.MyMixData;
import com.sellevia.hypnosisandroid.feature.model.Voice;

import java.util.List;
import java.util.Objects;

public class MyMixFragment extends Fragment implements MyMixAdapter.ItemListener {

    List<MyMixData> myMixes;
    RecyclerView recyclerView;
    MyMixAdapter adapter;
    RelativeLayout parentLayout;
    TextView noMixText;

    /**
     * Stops the two shared media players before a new mix is opened. isPlaying returns a boxed
     * value, hence the null check before it is unboxed. The players are stopped, marked unprepared
     * and then reset, but only when both exist. The playing flag is cleared in either case, so a
     * state with a missing player still ends as not playing.
     */
    private void stopIfPlayerRunning() {

        if (AppManager.getInstance().isPlaying() != null && AppManager.getInstance().isPlaying()) {

            if (AppManager.getInstance().getMpPrimary() != null && AppManager.getInstance().getMpSecondary() != null) {
                AppManager.getInstance().getMpPrimary().stop();
                AppManager.getInstance().getMpSecondary().stop();
                AppManager.getInstance().setPlayerPrepared(false);
                AppManager.getInstance().getMpPrimary().reset();
                AppManager.getInstance().getMpSecondary().reset();

            }
            AppManager.getInstance().setPlaying(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_mix, container, false);
        recyclerView = view.findViewById(R.id.recyl_mymixes);
        parentLayout = view.findViewById(R.id.parent_my_mix);
        noMixText = view.findViewById(R.id.tv_no_mix);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) Objects.requireNonNull(getActivity())).setBottomHighLighted(R.id.navigation_mixes);
        ((MainActivity) Objects.requireNonNull(getActivity())).handleToolBar(false, true, false);
        ((MainActivity) Objects.requireNonNull(getActivity())).setToolbarTitle(getResources().getString(R.string.my_mixes));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Hidden first and shown again only when the query returns nothing; a null result is
        // handled like an empty list.
        noMixText.setVisibility(View.GONE);
        myMixes = DbFactory.getInstance(getContext()).getAllMyMixes();
        if (myMixes != null && myMixes.size() > 0) {
            adapter = new MyMixAdapter(getActivity(), myMixes, this);
            recyclerView.setAdapter(adapter);
            noMixText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            noMixText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * isDelete picks the branch: true asks for confirmation and deletes mixId, while false starts
     * playback of the two voices.
     */
    @Override
    public void onItemClick(boolean isDelete, String mixId, Voice primaryVoice, Voice backgroundVoice) {
        if (isDelete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.delete_saved_mix).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // After the row is removed, detaching and then attaching destroys and
                    // recreates the view. That runs onViewCreated again, which re-reads the list
                    // from the database. commitNow finishes each transaction before the next
                    // begins, so the attach never runs ahead of the detach.
                    DbFactory.getInstance(getContext()).deleteMix(mixId);
                    if (getFragmentManager() != null) {
                        getFragmentManager().beginTransaction().detach(MyMixFragment.this).commitNow();
                        getFragmentManager().beginTransaction().attach(MyMixFragment.this).commitNow();
                    }
                }

            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    //Dismiss Dialog
                }
            });
            builder.show();

        } else {

            // Both voices are required; if either is null, the tap does nothing.
            if (primaryVoice != null && backgroundVoice != null) {
                AppManager.getInstance().setSelectedPrimaryVoice(primaryVoice);
                AppManager.getInstance().setSelectedBgVoice(backgroundVoice);
                // Runs before the new screen opens, so the shared players are already stopped,
                // reset and unprepared when PlayerFragment takes over.
                stopIfPlayerRunning();
                PlayerFragment playerFragment = PlayerFragment.newInstance(false, true, primaryVoice, backgroundVoice);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, playerFragment, MainActivity.PLAYERFRAGMENT_TAG);
                // Added to the back stack, so pressing back returns to this list.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        }
    }
}
