/*
 * Sets up a voice or video conference: it shows the host's name and avatar, a grid of invited
 * members that ends in an "add" tile, and a start control. The member list is shared through
 * SnapApplication.bindInstance(). It is cleared in onCreate, grows through the
 * SelectMembersActivity callback, and shrinks when a member tile is tapped; each change rebuilds
 * the grid with showMembers. showMembers builds the tiles on a background thread and posts them to
 * the UI thread, using a generation counter to drop stale builds. Starting posts the member ids to
 * the conference-create URL and opens ChannelActivity with a generated channel id.
 */
package com.neusoft.snap.activities.teleconfrence;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapColorButton;
import com.neusoft.libuicustom.SnapIconTextGridView;
import com.neusoft.libuicustom.SnapIconTextGridView.GridItem;
import com.neusoft.libuicustom.SnapIconTextGridView.GridItem.ItemClickListener;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.RandomUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.im.ImSelectCallback;
import com.neusoft.snap.activities.im.SelectHelper;
import com.neusoft.snap.activities.im.SelectMembersActivity;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.slidingmenu.SlidingMenuHelper;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.SelectBaseVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class TeleconfrenceActivity extends NmafFragmentActivity implements View.OnClickListener
{
    private final List<GridItem> gridItems = new ArrayList<>();
    /**
     * Cap on member tiles per build. The add tile is appended after the cap, so the grid holds at
     * most 101 tiles.
     */
    final int maxMembers = 100;
    /**
     * Shared by every member tile. The tile's tag is the ContactsInfoVO set in showMembers, so a
     * tap removes that user id from the shared list and rebuilds the grid from what is left.
     */
    ItemClickListener itemClickListener = new ItemClickListener()
    {
        @Override
        public void onItemClick(View view, GridItem item)
        {
            ContactsInfoVO contactsInfoVO = (ContactsInfoVO) item.getTag();
            SnapApplication.removeContact(contactsInfoVO.getUserId());
            showMembers(SnapApplication.bindInstance());
        }
    };
    TextView hostNameView;
    TextView tipView;
    /**
     * 会议成员头像列表控件
     */
    SnapIconTextGridView memberGrid;
    SnapColorButton startButton;
    CircleImageView avatarView;
    RelativeLayout startLayout;
    /**
     * Holds the list last passed to showMembers. It starts empty, so the first build shows only
     * the add tile.
     */
    private List<ContactsInfoVO> members = new ArrayList<>();
    // Incremented on each showMembers call; only the newest build is shown
    private int buildGeneration;
    // 会议类型,音频或视频
    private String conferenceType;
    /**
     * Built in onCreate before loadOwnAvatar, which passes it straight to the loader. The grid's
     * loader reads it only when a tile image loads.
     */
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;

    @Override protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tele_confrence);
        // Compared against "voice" and "video" in initViews and onClick. Any other value leaves
        // the tip text and the calling type extra unset.
        conferenceType = getIntent().getStringExtra("type");
        // Empties the shared selection, so a new screen starts without members picked on an
        // earlier one.
        SnapApplication.bindInstance().clear();
        initViews();
        // Shows a transparent stub while loading and the default person icon for empty or failed
        // URLs. RGB_565 stores two bytes per pixel instead of four.
        displayOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.tranparent)
                .showImageForEmptyUri(R.drawable.icon_default_person_small)
                .showImageOnFail(R.drawable.icon_default_person_small).cacheInMemory().cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // The list is empty here, so the grid shows only the add tile until members are picked.
        showMembers(members);
        loadOwnAvatar();
    }

    private void initViews()
    {
        avatarView = (CircleImageView) findViewById(R.id.teleConfrenceAvatar);
        hostNameView = (TextView) findViewById(R.id.tvCreaterName);
        tipView = (TextView) findViewById(R.id.tvTip1);
        if(conferenceType.equals("voice"))
            tipView.setText(getResources().getString(R.string.add_members_to_voice_conference));
        else if(conferenceType.equals("video"))
            tipView.setText(getResources().getString(R.string.add_members_to_video_conference));

            // 主持人姓名
        hostNameView
                .setText("主持人：  " + UserConfigManager.getInstance().getCurrentUser().getUserName());
        memberGrid = (SnapIconTextGridView) findViewById(R.id.gridview_tele_memebers);
        // The grid hands its image work back here. loadImageUrl shows an avatar URL with the
        // shared options, and loadImage cancels any pending display task bound to that ImageView.
        memberGrid.setImageLoader(new SnapIconTextGridView.ImageLoader()
        {
            @Override
            public void loadImageUrl(String url, ImageView imageView)
            {
                ImageLoader.getInstance().displayImage(url, imageView, displayOptions);
            }

            @Override
            public void loadImage(ImageView imageView)
            {
                ImageLoader.getInstance().cancelDisplayTask(imageView);
            }
        });
        startButton = (SnapColorButton) findViewById(R.id.btn_start_tele_confrence);
        // The button and the surrounding layout both route to onClick, which handles the two ids
        // the same way.
        startButton.setOnClickListener(this);
        startLayout = (RelativeLayout) findViewById(R.id.rl_start_confrence);
        startLayout.setOnClickListener(this);
        SnapTitleBar snapTitleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        snapTitleBar.setLeftLayoutClickListener(new View.OnClickListener()
        {

            @Override public void onClick(View v)
            {
                finish();

            }

        });

    }

    /**
     * Loads the current user's middle-size avatar into memory, not bound to a view, and sets the
     * bitmap when loading completes. Failure or cancellation leaves the view unchanged. An empty
     * URL falls back to the default icon, set as the background.
     */
    public void loadOwnAvatar()
    {
        SlidingMenuHelper.init(this.getActivity());
        imageLoader = ImageLoader.getInstance();
        String url = ApiUrls.getMiddleAvatarUrl(UserConfigManager.getInstance().getCurrentUser().getUserId());
        if (!TextUtils.isEmpty(url))
        {
            imageLoader.loadImage(url, displayOptions, new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String s, View view)
                {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason)
                {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap)
                {
                    avatarView.setImageBitmap(bitmap);

                }

                @Override
                public void onLoadingCancelled(String s, View view)
                {

                }
            });

        }
        else
        {
            avatarView.setBackgroundResource(R.drawable.icon_default_person_small);
        }
    }

    /**
     * Records the list and then builds one tile per contact plus the add tile off the UI thread.
     * Only the newest call's tiles reach the grid.
     */
    public void showMembers(List<ContactsInfoVO> list)
    {
        members = list;
        // Snapshot copy, so the worker iterates a fixed list even if the shared list changes while
        // it runs.
        final List<ContactsInfoVO> allMembers = new ArrayList<>(list);
        // Example: two quick changes start builds 3 and 4. If build 3 finishes last, its UI step
        // sees 3 != 4 and does nothing.
        final int generation = ++buildGeneration;
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                final List<GridItem> items = new ArrayList<>();
                int count = 0;
                for (ContactsInfoVO contact : allMembers)
                {
                    // With 120 members, 100 tiles are built and the remaining 20 are not shown.
                    if (count >= maxMembers){
                        break;
                    }
                    GridItem imageTextItem = new GridItem();
                    items.add(imageTextItem);

                    imageTextItem.setTag(contact);
                    //根据userId获取个人头像图片的url地址
                    String url = ApiUrls.getMiddleAvatarUrl(contact.getUserId());
                    imageTextItem.setIcon(url);
                    imageTextItem.setText(contact.getUserName());
                    imageTextItem.setClickListener(itemClickListener);
                    count++;
                }

                // 加号结点item
                GridItem addItem = new GridItem();
                addItem.setText(getString(R.string.title_add_tele_conference_member));
                // The add tile uses a drawable resource id as its icon, where member tiles use an
                // avatar URL string.
                addItem.setIcon(new Integer(R.drawable.icon_add_transparent));
                addItem.setViewTypeOverride(Integer.valueOf(0));
                // Opens the member picker. Users already selected, and the current user, are
                // passed as exclusions so they cannot be picked twice.
                addItem.setClickListener(new ItemClickListener()
                {
                    @Override
                    public void onItemClick(View v, GridItem item)
                    {
                        Intent intent = new Intent();
                        intent.setClass(TeleconfrenceActivity.this,
                                SelectMembersActivity.class);

                        intent.putExtra("myTitle",
                                getString(R.string.title_add_tele_conference_member));
                        List<ContactsInfoVO> oldSelectIds = SnapApplication.bindInstance();// 已选择人员
                        List<String> excludeUserIds = new ArrayList<>();
                        if (oldSelectIds != null)
                        {
                            for (ContactsInfoVO selectBaseVO : oldSelectIds)
                            {
                                excludeUserIds.add(selectBaseVO.getUserId());
                            }
                        }
                        // The contains check keeps the host's id from being added a second time
                        // when it is already in the list.
                        if (!excludeUserIds
                                .contains(UserConfigManager.getInstance().getCurrentUser().getUserId()))
                        {
                            excludeUserIds.add(UserConfigManager.getInstance().getCurrentUser().getUserId());
                        }
                        intent.putStringArrayListExtra("myExcludeUserIds", (ArrayList<String>) excludeUserIds);

                        // Registered before the picker starts. On selection, the values are
                        // appended to the shared list, the grid is rebuilt from it, and the picker
                        // activities are finished.
                        SelectHelper.setListener(new ImSelectCallback(){
                            @Override
                            public void onSelected(List<SelectBaseVO> values, List<Activity> allActToFinish)
                            {
                                getTopActivity(allActToFinish);
                                SnapApplication.addContacts((List) values);
                                showMembers(SnapApplication.bindInstance());
                                finishActivities(allActToFinish);
                            }

                        });


                        startActivity(intent);
                    }
                });
                items.add(addItem);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Drops this result if a newer showMembers call has started since, so an
                        // older build cannot overwrite a newer one.
                        if (generation != buildGeneration)
                        {
                            return;
                        }
                        // Replaces rather than appends. Without clearItems, each rebuild would
                        // duplicate every tile.
                        memberGrid.clearItems();
                        memberGrid.addItems(items);
                        memberGrid.notifyDataChanged();
                    }
                });
            }
        });
        // 启动线程
        thread.start();
    }

    @Override public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.btn_start_tele_confrence:
        case R.id.rl_start_confrence:
        {
            Intent intent = new Intent(TeleconfrenceActivity.this, ChannelActivity.class);
            if(conferenceType.equals("voice"))
                intent.putExtra("EXTRA_CALLING_TYPE", 257);
            else if(conferenceType.equals("video"))
                intent.putExtra("EXTRA_CALLING_TYPE", 256);
            intent.putExtra("EXTRA_VENDOR_KEY", "YOUR_VENDOR_KEY");
            // The channel id is the host's user id followed by RandomUtils.randomString(6). The
            // same id goes to both ChannelActivity and the create request.
            String conferenceId = UserConfigManager.getInstance().getCurrentUser().getUserId() + RandomUtils.randomString(6);
            intent.putExtra("EXTRA_CHANNEL_ID", conferenceId);
            RequestParams params = new RequestParams();
            StringBuilder stringBuilder = new StringBuilder();

            // With no members, only a toast is shown: no request is sent and the screen stays
            // open.
            if(SnapApplication.bindInstance().size() == 0){
                Toast.makeText(this, "请添加会议人员", Toast.LENGTH_SHORT).show();
            }else {
                // Comma-joins the ids. For A, B, C the loop appends "A," and "B," and the last
                // line adds "C", giving "A,B,C". With one member the loop runs zero times.
                for (int i = 0; i < SnapApplication.bindInstance().size() - 1; i++) {
                    stringBuilder.append(SnapApplication.bindInstance().get(i).getUserId() + ",");
                }
                stringBuilder.append(SnapApplication.bindInstance().get(SnapApplication.bindInstance().size() - 1).getUserId());
                String userIdlist = stringBuilder.toString();
                params.put("conferenceId", conferenceId);
                params.put("userIdList", userIdlist);
                params.put("type", conferenceType);

                // The response is not awaited. The screen finishes and ChannelActivity starts
                // right away, whatever the request's outcome.
                ImHelper.getHttpClient().post(ApiUrls.getConferenceCreateUrl(), params, new JsonResponseHandler() {


                });
                finish();
                startActivity(intent);
            }
            break;
        }

        default:
        }
    }
}
