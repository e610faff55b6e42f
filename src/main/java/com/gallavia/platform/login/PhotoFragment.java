/*
 * Lets the user pick a profile photo during login, preview it, then upload it or skip the step.
 * The add button creates a PhotoUploader once, with this fragment as its listener. Its callbacks
 * set either mChosenFilePath or mChosenUrl and clear the other, and updateButtons shows buttons
 * according to those two fields. A file choice is decoded on a BgTask, bounded by MAX_PHOTO_SIZE,
 * before it is previewed. Next, or a finished upload, calls LoginActivity.onPhotoDone.
 */
package com.gallavia.platform.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.gallavia.platform.BaseActivity;
import com.gallavia.platform.BaseFragment;
import com.gallavia.platform.BgTask;
import com.gallavia.platform.ConnectedUser;
import com.gallavia.platform.Log;
import com.gallavia.platform.R;
import com.gallavia.platform.tools.BitmapTools;
import com.gallavia.platform.tools.PhotoUploader;
import com.gallavia.platform.ui.EZButton;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Chose a photo to be added to the user profile
 */
@SuppressWarnings("unused")
public class PhotoFragment
		extends BaseFragment
		implements PhotoUploader.PhotoUploaderListener
{
	private static final String TAG = "PhotoFragment";
	/**
	 * Size bound passed to BitmapTools.loadBitmapFromFile when decoding a chosen file.
	 */
	private static final int MAX_PHOTO_SIZE = 2000;

	/**
	 * Kept from onCreateView so later callbacks can find the photo view and the buttons.
	 */
	private View mView;
	private PhotoUploader mPhotoUploader;
	/**
	 * At most one of this and mChosenUrl is non-null; which one is set decides how save uploads
	 * the photo.
	 */
	private String mChosenFilePath = null;
	private String mChosenUrl = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.subscription_photo_layout, container, false);
		mView = view;
		return view;
	}

	@Override
	public boolean stackFragmentForBack()
	{
		return false;
	}

	@Override
	public boolean keepInMemory()
	{
		return false;
	}

    @Override
    public String getDisplayTitle(Context context)
    {
        return context.getString(R.string.subscription_photo_actionbar);
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		View v = view.findViewById(R.id.buttonNext);
		v.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
                LoginActivity activity = (LoginActivity) getActivity();
                if (activity != null)
                    activity.onPhotoDone();
			}
		});

		v = view.findViewById(R.id.buttonSave);
		// Save and remove start hidden; updateButtons at the end of this method sets their real
		// state.
		v.setVisibility(View.GONE);
		v.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The uploader exists only after the add button has been tapped, which is also the
				// only way to choose a photo, so a visible save always has an uploader.
				if (mPhotoUploader != null)
				{
					if (mChosenFilePath != null)
						mPhotoUploader.uploadPictureFromFile(mChosenFilePath);
					else if (mChosenUrl != null)
						mPhotoUploader.uploadPictureFromNetwork(mChosenUrl);
				}
			}
		});

		v = view.findViewById(R.id.buttonRemoveView);
		v.setVisibility(View.INVISIBLE);
		v.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Back to default profile image
				mChosenFilePath = null;
				mChosenUrl = null;
				selectDefaultProfileView();

				updateButtons();
			}
		});

		EZButton button = (EZButton) view.findViewById(R.id.buttonAddView);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The chooser title reads as add when nothing is chosen yet, and as modify
				// otherwise.
				int titleResId = (mChosenFilePath == null && mChosenUrl == null ? R.string.sub_photo_add_button : R.string.sub_photo_modify_button);

				if (null == mPhotoUploader)
					mPhotoUploader = new PhotoUploader((BaseActivity) getActivity(), false, PhotoFragment.this);

                String title = getActivity().getString(titleResId);
                mPhotoUploader.showModeChooser(title);
			}
		});

		selectDefaultProfileView();

		updateButtons();
	}

	@Override
	public void onPhotoChosenFromNetwork(String photoUrl)
	{
		// A null URL counts as a failed pick: the previous choice and preview are kept and a short
		// message is shown.
		if (photoUrl != null)
		{
			mChosenUrl = photoUrl;
			mChosenFilePath = null;

			ImageLoader imageLoader = ImageLoader.getInstance();
			ImageView photoView = (ImageView) mView.findViewById(R.id.photoView);
			imageLoader.displayImage(photoUrl, photoView);

			updateButtons();
		}
		else
		{
			Toast.makeText(getActivity(), R.string.sub_photo_problem, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPhotoChosenFromFile(String imageFilePath)
	{
		final LoginActivity activity = (LoginActivity)getActivity();
		if (activity != null)
		{
			// The waiting indicator stays up while the file is decoded and is cleared in
			// onPostExecute.
			activity.requestShowWaiting(true);

			BgTask bgTask = new BgTask()
			{
				// Written on the background thread in doInBackground and read afterwards in
				// onPostExecute.
				private Bitmap mResizedBitmap;

				@Override
				protected void doInBackground()
				{
					mResizedBitmap = BitmapTools.loadBitmapFromFile(imageFilePath, MAX_PHOTO_SIZE);
				}

				@Override
				protected void onPostExecute()
				{
					// If the fragment was detached during decoding, the result is dropped and the
					// indicator is not cleared here.
					if (getActivity() != null)
					{
						activity.requestShowWaiting(false);

						if (mResizedBitmap != null)
						{
							ImageView photoView = (ImageView) mView.findViewById(R.id.photoView);
							photoView.setImageBitmap(mResizedBitmap);
							// The path is recorded only after a successful decode, so an
							// unreadable file never makes Save appear.
							mChosenFilePath = imageFilePath;
							mChosenUrl = null;

							updateButtons();
						}
						else
						{
							activity.requestShowWaiting(false);

							Log.w(TAG, "Cannot read photo " + imageFilePath);
							Toast.makeText(activity, R.string.sub_photo_problem, Toast.LENGTH_SHORT).show();
						}
					}
				}
			};

			bgTask.execute();
		}
	}

	@Override
	public void onPhotoUploaded()
	{
		//MAYBE tests on the result

		// Go to next fragment
        LoginActivity activity = (LoginActivity) getActivity();
        // A finished upload moves on exactly as the Next button does.
        if (activity != null)
            activity.onPhotoDone();
	}

	@Override
	public void onCancel()
	{
	}

	@Override
	public void onError(String errorDescr)
	{
        // Hides any waiting indicator and shows the uploader's message; the chosen photo is kept
        // so Save can be tried again.
        LoginActivity activity = (LoginActivity) getActivity();
        if (activity != null)
        {
            activity.requestShowWaiting(false);

            Toast.makeText(activity, errorDescr, Toast.LENGTH_SHORT).show();
        }
    }

	//---------------------------------------

	/** Choose default profile picture according to the user gender */
    private void selectDefaultProfileView()
    {
		// Init ImageView with default photo
		ConnectedUser connectedUser = ConnectedUser.getInstance(getActivity());
		ImageView photoView = (ImageView) mView.findViewById(R.id.photoView);
		// A user who is neither male nor female gets the couple image.
		if (connectedUser.isMale())
			photoView.setImageResource(R.drawable.default_man);
		else if (connectedUser.isFemale())
			photoView.setImageResource(R.drawable.default_woman);
		else
			photoView.setImageResource(R.drawable.default_couple);
	}

	private void updateButtons()
	{
		EZButton button = (EZButton) mView.findViewById(R.id.buttonAddView);
		// With nothing chosen, Next is offered and Remove is INVISIBLE so it keeps its space; with
		// a choice, Save takes the place of Next and Remove appears.
		if (null == mChosenFilePath && mChosenUrl == null)
		{
			button.setText(R.string.sub_photo_add_button);
			mView.findViewById(R.id.buttonSave).setVisibility(View.GONE);
			mView.findViewById(R.id.buttonNext).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.buttonRemoveView).setVisibility(View.INVISIBLE);
		}
		else
		{
			button.setText(R.string.sub_photo_modify_button);
			mView.findViewById(R.id.buttonSave).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.buttonNext).setVisibility(View.GONE);
			mView.findViewById(R.id.buttonRemoveView).setVisibility(View.VISIBLE);
		}
	}
}
