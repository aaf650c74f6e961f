/*
 * Pages full screen through a list of photo and video entries passed as a parcelable extra,
 * starting at a given position, and lets the user delete the current entry from the menu. Leaving
 * with back, the home button or deleting the last entry returns the remaining list with RESULT_OK,
 * so the caller sees what was deleted. Each position's page view is inflated once and cached.
 * instantiateItem sets it up either as a video page (types 1 and 11), with a cover and play
 * controls, or as an image or GIF page loaded by Glide. While a video plays, a background thread
 * polls its position and posts it to progressHandler, which moves that page's seek bar and time
 * text.
 */
package com.sys.memoir.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.sys.memoir.R;
import com.sys.memoir.util.FileModel;
import com.sys.memoir.util.CommonUtils;
import com.sys.memoir.data.bean.MediaUpdateInfo;

import java.util.ArrayList;
import java.util.List;

public class PhotosBrowseActivity extends BaseActivity {
	private List<MediaUpdateInfo> mediaList;
	/**
	 * Keyed by pager position, not by entry, so after a delete a cached view is reused for
	 * whichever entry now has that position.
	 */
	private SparseArrayCompat<View> viewCache;
	private int currentPos;
	private ViewPager viewPager;
	private PagerAdapter pagerAdapter;

	private View createPageView(int pos) {
		View view = LayoutInflater.from(this).inflate(R.layout.photos_video_show, null);
		view.setTag(pos+"");
		viewCache.put(pos, view);
		return view;
	}

	private void initData() {
		Intent intent = getIntent();
		mediaList = intent.getParcelableArrayListExtra("photosVideo");
		// Defaults to the first entry when the extra is absent.
		currentPos = intent.getIntExtra("currentPos", 0);
		viewCache = new SparseArrayCompat<>(mediaList.size());
	}

	/**
	 * Each video page has its own seek bar and its own isPlaying (a field of its prepared listener),
	 * so play, pause and progress belong to that page.
	 */
	private void setupVideoControls(final int itemcurrentPos, View view, final ImageView placeholder,final ImageView cover) {
		final VideoView videoView = (VideoView) view.findViewById(R.id.video_view);
		view.findViewById(R.id.fr_video).setVisibility(View.VISIBLE);
		final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		final TextView totalTimeText = (TextView) view.findViewById(R.id.video_total_time);
		videoView.setVideoPath(mediaList.get(itemcurrentPos).filePath);
		final ImageButton playPauseButton = (ImageButton) view.findViewById(R.id.audio_play_pause);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			// Changed only by control; the progress thread reads it to know when to stop.
			private boolean isPlaying;

			private void control(final MediaPlayer mp) {
				cover.setVisibility(View.GONE);
				// Each call flips the state: the first starts playback and a progress thread, the
				// next pauses and clears isPlaying so that thread's loop ends.
				if (!isPlaying) {
					playPauseButton.setImageResource(R.drawable.video_pause);
					placeholder.setVisibility(View.GONE);
					mp.start();
					isPlaying = true;
					// Posts the playback position to the UI thread while the video plays
					new Thread(new Runnable() {
						@Override
						public void run() {
							while (isPlaying && videoView.isPlaying()) {
								int current = videoView.getCurrentPosition();
								Message msg = progressHandler.obtainMessage();
								msg.what = 1;
								msg.arg1 = current;
								msg.obj = view;
								progressHandler.sendMessage(msg);
							}
							// Drops position updates still queued, so the bar is not moved after
							// polling has stopped.
							progressHandler.removeMessages(1);
						}
					}).start();
				} else {
					isPlaying = false;
					playPauseButton.setImageResource(R.drawable.video_start2);
					placeholder.setVisibility(View.VISIBLE);
					mp.pause();
				}
			}

			@Override
			public void onPrepared(final MediaPlayer mp) {
				// Duration is in milliseconds, so seek bar progress uses the same unit as
				// getCurrentPosition and seekTo.
				seekBar.setMax(mp.getDuration());
				totalTimeText.setText(CommonUtils.formatTime(mp.getDuration()));
				mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						// Any completed seek restarts playback through the VideoView.
						videoView.start();
					}
				});
				mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp,int what,int extra) {
						return false;
					}
				});

				// The placeholder and the button both call control on the same listener, so they
				// share one isPlaying.
				placeholder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						control(mp);
					}
				});


				playPauseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						control(mp);
					}
				});

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser) {
						// Only drags by the user seek; the handler's setProgress calls come in
						// with fromUser false and are ignored here.
						if (fromUser) {
							videoView.seekTo(progress);
							seekBar.setProgress(progress);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

			}

		});
	}

	public static void launch(Fragment fragment, int requestCode, List<MediaUpdateInfo> mediaUpdateInfos, int currentPos) {
		Intent intent = new Intent(fragment.getActivity(), PhotosBrowseActivity.class);
		// The cast needs an ArrayList; another List type would throw ClassCastException.
		intent.putParcelableArrayListExtra("photosVideo", (ArrayList<? extends Parcelable>) mediaUpdateInfos);
		intent.putExtra("currentPos", currentPos);
		fragment.startActivityForResult(intent, requestCode);
	}

	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// arg1 carries the playback position in milliseconds.
				case 1:
					// obj is the page whose video plays: its own bar and time text move
					View page = (View) msg.obj;
					((SeekBar) page.findViewById(R.id.seekBar)).setProgress(msg.arg1);
					((TextView) page.findViewById(R.id.video_current_time)).setText(CommonUtils.formatTime(msg.arg1));
					break;
			}
			super.handleMessage(msg);
		}
	};

	private void deleteItem(int itemcurrentPos) {
		// The pager rebuilds every page after this, because getItemPosition returns POSITION_NONE.
		if (mediaList.size() > 0) {
			mediaList.remove(itemcurrentPos);
			pagerAdapter.notifyDataSetChanged();
		}

	}

	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		toolbar.setTitle("");
		TextView textTitle = (TextView) toolbar.findViewById(R.id.my_toolbar_title);
		textTitle.setText("图片");
		toolbar.setNavigationIcon(R.drawable.navigation_icon);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// The list sent back no longer holds the deleted entries.
		intent.putParcelableArrayListExtra("photosVideo", (ArrayList<? extends Parcelable>) mediaList);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photos_browse);
		setupToolbar();
		initData();
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pagerAdapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return mediaList.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object o) {
				return view == o;
			}

			@Override
			public int getItemPosition(Object o) {
				// Makes notifyDataSetChanged destroy and recreate all pages, so each position
				// picks up the entry that now holds it after a delete.
				return POSITION_NONE;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
				// Deleting the last entry ends the activity, returning an empty list.
				if (mediaList.size() == 0) {
					onBackPressed();
				}
			}

			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				View cacheView = viewCache.get(position);
				if (cacheView == null) {
					cacheView = createPageView(position);
				}
				int fileType = mediaList.get(position).fileType;
				// File types 1 and 11 are shown as video; all other types are shown as images.
				if (fileType == 11 || fileType == 1) {
					final ImageView placeholder = (ImageView) cacheView.findViewById(R.id.video_placeholder);
					placeholder.setVisibility(View.VISIBLE);
					cacheView.findViewById(R.id.imageView).setVisibility(View.GONE);
					ImageView videoCover = (ImageView) cacheView.findViewById(R.id.videoCover);
					String url = mediaList.get(position).filePath;
					Glide.with(PhotosBrowseActivity.this).load(fileType == 22 ? new FileModel(url) : url).skipMemoryCache(true).into(videoCover);
					setupVideoControls(position, cacheView, placeholder,videoCover);
				} else {
					ImageView imageView = (ImageView) cacheView.findViewById(R.id.imageView);
					// A cached view may have shown a video before a delete: back to a photo page
					imageView.setVisibility(View.VISIBLE);
					cacheView.findViewById(R.id.fr_video).setVisibility(View.GONE);
					cacheView.findViewById(R.id.video_placeholder).setVisibility(View.GONE);
					String url = mediaList.get(position).filePath;
					// Path without the query string, used only to detect GIFs
					String path = null;
					// Only URLs with a query are checked for GIF: "a/b.gif?x=1" gives path
					// "a/b.gif" and loads as a GIF, while "a/b.gif" has no '?', so path stays null
					// and it loads as a still image.
					if (url.contains("?")) {
						path = url.substring(0, url.lastIndexOf("?"));
					}
					if (path != null && path.endsWith(".gif")) {
						// SOURCE disk caching keeps the original GIF data for the animated decode;
						// type 22 entries load through FileModel, others by their path string.
						Glide.with(PhotosBrowseActivity.this).load(fileType == 22 ? new FileModel(url) : url).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).skipMemoryCache(true).into(imageView);
					} else {
						Glide.with(PhotosBrowseActivity.this).load(fileType == 22 ? new FileModel(url) : url).skipMemoryCache(true).into(imageView);
					}
				}
				container.addView(cacheView);
				return cacheView;
			}
		};
		viewPager.setAdapter(pagerAdapter);
		// Opens on the entry the caller chose, scrolling to it smoothly.
		viewPager.setCurrentItem(currentPos, true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_video_show_action_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.delete:
				// Removes the entry at the page now on screen.
				deleteItem(viewPager.getCurrentItem());
				break;
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}


}
