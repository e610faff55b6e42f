/*
 * Shows the welcome screen, where the already-member banner, the subscribe and Facebook buttons
 * and any photo tap all forward to the hosting LoginActivity. onViewCreated gathers drawables
 * named pic_01, pic_02 and so on, splits them between a top and a bottom auto-scrolling row, and
 * hides a row that ends up with no photos. A user found in the ConnectedUser cache is only logged
 * here.
 */
package com.gallavia.platform.login;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.gallavia.platform.BaseFragment;
import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.ui.PhotoScrollerAdapter;
import com.gallavia.platform.ui.PhotoScrollerAdapter.PhotoScrollerAdapterListener;
import com.gallavia.platform.ui.ScrollRecyclerView;

import java.util.ArrayList;

public class WelcomeFragment extends BaseFragment implements PhotoScrollerAdapterListener {

    private static final String TAG = "WelcomeFragment";

    /**
     * Same magnitude for both rows. The top row gets the negative value and the bottom row the
     * positive one.
     */
    private static final float SCROLLSPEED = 0.1f;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.welcome_layout, container, false);

        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Click sur la vue du bandeau.
        View alreadyMemberView = view.findViewById(R.id.alreadyMemberView);
        alreadyMemberView.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                startConnection();
            }
        });

        // S'inscrire
        Button subscribeButton = (Button) view.findViewById(R.id.subscribeButton);
        subscribeButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                startSubscription();
            }
        });

        // se connecter via Facebook
        Button facebookButton = (Button) view.findViewById(R.id.facebookButton);
        facebookButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                startFacebookConnection();
            }
        });

        // Detecte un utilisateur en cache mais non connecte
        ConnectedUser frozenUser = ConnectedUser.getInstance(getActivity());
        if (frozenUser != null) {
            Log.w(TAG, frozenUser.getDisplayName() + " exists in cache but is not connected. Probably Network issue");
        }

        // Init le scroler d'images
        ArrayList<Integer> resourceImages = getPhotosResources();
        // splitImages moves the first half (rounded up) out of resourceImages, so resourceImages
        // keeps only the rest for the top row.
        ArrayList<Integer> resourceImagesBottom = splitImages(resourceImages);

        if (resourceImages.size() > 0) {
            ScrollRecyclerView scrollView = (ScrollRecyclerView) view.findViewById(R.id.scrollViewTop);
            scrollView.setHasFixedSize(true);
            LinearLayoutManager lm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            scrollView.setLayoutManager(lm);

            PhotoScrollerAdapter adapter = new PhotoScrollerAdapter(resourceImages, this);
            scrollView.setAdapter(adapter);
            // Starts at position Integer.MAX_VALUE / 2 (1073741823) rather than 0.
            scrollView.scrollToPosition(Integer.MAX_VALUE / 2);
            scrollView.setSpeed(-SCROLLSPEED);
        } else {
            // pas de photos : cache le scroller
            view.findViewById(R.id.scrollViewTop).setVisibility(View.GONE);
        }

        if (resourceImagesBottom.size() > 0) {
            ScrollRecyclerView scrollView = (ScrollRecyclerView) view.findViewById(R.id.scrollViewBottom);
            scrollView.setHasFixedSize(true);
            LinearLayoutManager lm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            scrollView.setLayoutManager(lm);

            PhotoScrollerAdapter adapter = new PhotoScrollerAdapter(resourceImagesBottom, this);
            scrollView.setAdapter(adapter);
            scrollView.scrollToPosition(Integer.MAX_VALUE / 2);
            scrollView.setSpeed(SCROLLSPEED);
        } else {
            view.findViewById(R.id.scrollViewBottom).setVisibility(View.GONE);
        }

    }

    @Override public boolean stackFragmentForBack() {
        return false;
    }

    @Override public boolean keepInMemory() {
        return false;
    }

    @Override public String getDisplayTitle(Context context) {
        return context.getString(R.string.welcome_actionbar);
    }

    /**
     * Returns false, unlike the sign-up screen, which only overrides the title and back stacking.
     */
    @Override public boolean displayActionBar() {
        return false;
    }

    private void startConnection() {
        // passe en vue login
        LoginActivity act = (LoginActivity) getActivity();
        if (act != null) {
            act.onClickOnAlreadyMember();
        }

    }

    private void startFacebookConnection() {
        LoginActivity act = (LoginActivity) getActivity();
        if (act != null) {
            act.onClickOnFacebookConnection();
        }
    }

    private void startSubscription() {
        LoginActivity act = (LoginActivity) getActivity();
        if (act != null) {
            act.onClickOnSubscription();
        }
    }

    /**
     * Probes names in order and stops at the first one with no drawable, so a gap ends the list.
     * For example, pic_01 to pic_03 existing without pic_04 gives three ids even if pic_05 exists.
     */
    private ArrayList<Integer> getPhotosResources() {
        ArrayList<Integer> result = new ArrayList<Integer>();

        Resources res = this.getResources();
        String packageName = getActivity().getPackageName();
        int resourceId;
        int i = 1;
        do {
            // Numbers below 10 get a leading zero, so i = 7 gives "pic_07" and i = 12 gives
            // "pic_12".
            String resName = i < 10 ? "pic_0" + i : "pic_" + i;
            resourceId = res.getIdentifier(resName, "drawable", packageName);
            if (resourceId != 0) {
                result.add(resourceId);
            }
            i++;
        } while (resourceId != 0);

        return result;
    }

    /**
     * Moves items from the front of source until dest is at least as large. With 5 items: 5>0, 4>1
     * and 3>2 move three, leaving 2 in source. With 1 item, source ends empty and the top row is
     * hidden.
     */
    private ArrayList<Integer> splitImages(ArrayList<Integer> source) {
        ArrayList<Integer> dest = new ArrayList<Integer>();
        while (source.size() > 0 && source.size() > dest.size()) {
            Integer item = source.get(0);
            dest.add(item);
            source.remove(0);

        }
        return dest;
    }

    /**
     * The photo number is not used, so every photo opens sign-up the same way.
     */
    @Override public void onClickOnItem(Integer photoNum) {
        // un clic sur une photo lance l'inscription
        startSubscription();
    }
}
