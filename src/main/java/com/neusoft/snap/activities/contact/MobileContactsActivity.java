/*
 * Shows the phone's address book as a list grouped by letter, and marks which numbers belong to
 * registered users and which of those are already friends. onCreate sets up the views and the
 * adapter, then asks for the contacts permission; only a grant leads to loadContacts. loadContacts
 * reads the local contacts, shows them at once, then sends every number to the server and merges
 * the matches it returns through applyFriendStatus. Friend accept and delete events change
 * relations in friendContacts and merge the list again. The adapter's setMobileContacts rebuilds
 * the shared sectionLetters and checkedItems arrays, which the side bar, the section counts and
 * the row views all index into.
 */
package com.neusoft.snap.activities.contact;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapNoDataTip;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.nmaf.im.avatar.ApiUrls;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.util.ContactHelper;
import com.neusoft.nmaf.util.RandomUtils;
import com.neusoft.nmaf.util.StringUtils;
import com.neusoft.snap.friend.FriendRequestService;
import com.neusoft.snap.utils.ApiClient;
import com.neusoft.snap.utils.JsonUtils;
import com.neusoft.snap.utils.PinyinUtils;
import com.neusoft.snap.utils.StringResources;
import com.neusoft.snap.utils.ToastUtils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.PinnedSectionAdapter;
import com.neusoft.snap.views.SideBar;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.permission.runtime.request.PermissionRequester;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileContactsActivity extends NmafFragmentActivity {
    private PinnedHeaderListView listView;
    private SnapTitleBar titleBar;
    private SnapNoDataTip noDataTip;
    private SideBar sideBar;
    // 分组索引数组
    private String[] sectionLetters = {};

    /**
     * Created in onCreate before the permission request, because loadContacts and the event
     * handlers call into it without a null check.
     */
    private ContactsAdapter adapter;
    /**
     * Raw result of ContactHelper.readPhoneContacts, replaced on each load; the adapter keeps its
     * own copy of it.
     */
    private List<ContactsInfoVO> contacts = new ArrayList<>();
    /**
     * Server matches for the local numbers. The event handlers change relations in place and then
     * hand the whole list back to the adapter, which copies it.
     */
    private List<ContactsInfoVO> friendContacts = new ArrayList<>();
    /**
     * Per section and in-section position, true once a row is matched to a registered user. It is
     * sized sections × total contacts, so any in-section position fits. Flags are only ever set to
     * true in getItemView and are cleared only when setMobileContacts allocates a new array.
     */
    private boolean checkedItems[][];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_contacts);
        initViews();
        // Must exist before requestContactsPermission, since a grant calls loadContacts, which
        // feeds this adapter.
        adapter = new ContactsAdapter();
        listView.setAdapter(adapter);

        requestContactsPermission();
    }

    /**
     * Contacts are read only from onGranted. A denial shows the permission dialog with the contact
     * description and leaves the list empty.
     */
    private void requestContactsPermission() {
        PermissionRequester.with(getActivity())
                .permissions("android.permission.READ_CONTACTS")
                .request(new PermissionRequester.Callback() {
                    @Override
                    public void onGranted(int requestCode) {
                        loadContacts();
                    }

                    @Override
                    public void onDenied(int requestCode) {
                        showPermissionDeniedDlg(getString(R.string.permission_contact_des), false);
                    }
                });
    }

    /**
     * initialize views
     */
    public void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        listView = (PinnedHeaderListView) findViewById(R.id.mobile_contacts_list);
        noDataTip = (SnapNoDataTip) findViewById(R.id.no_data_tip);
        sideBar = (SideBar) findViewById(R.id.side_bar);
        // Turns a touched side-bar letter into a flat list position. The flat list counts one
        // header row for each section, followed by that section's items.
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                if (adapter != null) {
                    int position = 0;
                    //判断s是否存在sectionLetters中,并找出对应的下标
                    int index = 0;
                    boolean exist = false;
                    // The loop does not stop at a match, so index ends on the last matching
                    // letter; with unique section letters this is the only match.
                    for (int i = 0; i < sectionLetters.length; i++) {
                        if (s.equals(sectionLetters[i])) {
                            exist = true;
                            index = i;
                        }
                    }
                    // Each section before the target adds its item count plus one header row.
                    // Example: sections A(3), B(2), C; touching C gives index 2, so position =
                    // (3+1)+(2+1) = 7, which is C's header row.
                    for (int i = 0; i < index; i++) {
                        int count = adapter.getItemCountInSection(i);
                        position = position + count + 1;
                    }
                    // A letter with no section leaves the scroll position unchanged; index stays 0
                    // in that case, but exist is false.
                    if (exist) {
                        listView.setSelection(position);
                    }
                }
            }
        });
    }

    /**
     * Runs on the calling thread: it reads the address book, shows it, then queries the server for
     * registered users with matching numbers.
     */
    public void loadContacts() {
        showLoading();
        contacts = ContactHelper.readPhoneContacts(this);
        if (contacts != null) {
            // Unmatched names appear right away; friend details are merged in later by
            // applyFriendStatus.
            adapter.setMobileContacts(contacts);
            adapter.notifyDataSetChanged();

            // An empty address book hides the list and shows the no-data tip without any server
            // call. A null result only hides the loading indicator.
            if (contacts.size() == 0) {
                hideLoading();
                findViewById(R.id.fragment_content).setVisibility(View.GONE);
                noDataTip.showDefaultTip(getString(R.string.no_data_or_no_permission));
            } else {
                // Numbers are collected in address-book order, one for each contact, and then
                // joined into a single request parameter.
                List<String> phoneNums = new ArrayList<String>();
                for (ContactsInfoVO contact : contacts) {
                    phoneNums.add(contact.getMobilephone());
                }
                String phoneNumStr = RandomUtils.join(phoneNums);
                String url = ApiUrls.getUserUrl() + "friend/mobiles";
                RequestParams params = new RequestParams();
                params.put("contacts", phoneNumStr);
                // Both callbacks hide the loading indicator, so it is cleared whatever the result.
                ApiClient.getWithTenant(url, params, new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        hideLoading();
                        // Only status 200 is read; any other status shows the match-failure toast.
                        if (statusCode == 200) {
                            JSONArray contactsArray = JsonUtils.getJSONArray(response, "friends");
                            // When the response has no friends array, the old friendContacts and
                            // the adapter's state stay as they were.
                            if (contactsArray != null) {
                                friendContacts = JsonUtils.fromJsonList(contactsArray.toString(), ContactsInfoVO.class);
                                adapter.applyFriendStatus(friendContacts);
                            }
                        } else {
                            ToastUtils.showToast(getActivity(), "用户匹配失败");
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String responseString) {
                        hideLoading();
                        ToastUtils.showToast(getActivity(), "用户匹配失败");
                    }
                });
            }
        } else {
            hideLoading();
        }
    }

    /**
     * Another user's acceptance of a friendship, or the user's own acceptance, marks that user as
     * a friend ("2"), which getItemView shows as the friend label.
     */
    @UIEventHandler(UIEventType.FriendMsgAccept)
    public void eventOnFriendMsgAccept(UIEvent event) {
        ReceivedMessageBodyBean msg = (ReceivedMessageBodyBean) event.getData("data");
        Log.d("FriendMsgAccept", "----FriendMsgAccept----" + msg.getSender());
        // the user's own change comes with the user as sender: the friend is then the recipient
        String userId = TextUtils.equals(UserConfigManager.getInstance().getUserId4(), msg.getSender())
                ? msg.getRecipient() : msg.getSender();
        boolean updated = false;
        // Matches by userId and updates only the first hit; users who are not among the server
        // matches are ignored.
        for (ContactsInfoVO contact : friendContacts) {
            if (userId.equals(contact.getUserId())) {
                contact.setRelation("2");
                updated = true;
                break;
            }
        }
        // Merges again only on a change, so unrelated events do not rebuild the list.
        if (updated) {
            adapter.applyFriendStatus(friendContacts);
        }
    }

    /**
     * Mirrors the accept handler: the sender or recipient is chosen the same way, and the relation
     * is cleared.
     */
    @UIEventHandler(UIEventType.FriendMsgDelete)
    public void eventOnFriendMsgDelete(UIEvent event) {
        ReceivedMessageBodyBean msg = (ReceivedMessageBodyBean) event.getData("data");
        Log.d("FriendMsgDelete", "----FriendMsgDelete----" + msg.getSender());
        String userId = TextUtils.equals(UserConfigManager.getInstance().getUserId4(), msg.getSender())
                ? msg.getRecipient() : msg.getSender();
        boolean updated = false;
        for (ContactsInfoVO contact : friendContacts) {
            if (userId.equals(contact.getUserId())) {
                // An empty relation is not "2", so getItemView shows the add button for this
                // contact again.
                contact.setRelation("");
                updated = true;
                break;
            }
        }
        if (updated) {
            adapter.applyFriendStatus(friendContacts);
        }
    }

    /**
     * Caches a row's subviews in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        CircleImageView avatarView;
        TextView nameView;
        TextView nameSingleView;
        TextView contentView;
        TextView rightTextView;
        Button rightButton;
    }

    /**
     * 联系人列表适配器
     *
     */
    class ContactsAdapter extends PinnedSectionAdapter {
        /**
         * The rows actually displayed. After a merge this also holds server matches that were not
         * already in it.
         */
        private List<ContactsInfoVO> mobileContacts = new ArrayList<>();
        /**
         * The adapter's own copy of the matches. It hides the activity field of the same name, and
         * getItemView compares numbers against this copy.
         */
        private List<ContactsInfoVO> friendContacts = new ArrayList<>();

        /**
         * Copies the matches, then gives each phone contact the userId, relation, userName and
         * friendSwitch of every server entry with an equal number, using TextUtils.equals. It
         * appends server entries that are not yet present and re-sections everything. If either
         * list is empty, nothing is merged or rebuilt.
         */
        void applyFriendStatus(List<ContactsInfoVO> friends) {
            friendContacts.clear();
            friendContacts.addAll(friends);
            List<ContactsInfoVO> contacts = mobileContacts;
            if (contacts.size() > 0 && friendContacts.size() > 0) {
                ArrayList<ContactsInfoVO> results = new ArrayList<>();
                for (ContactsInfoVO contact : contacts) {
                    for (ContactsInfoVO item : friendContacts) {
                        if (TextUtils.equals(contact.getMobilephone(), item.getMobilephone())) {
                            contact.setUserId(item.getUserId());
                            contact.setRelation(item.getRelation());
                            contact.setUserName(item.getUserName());
                            contact.setFriendSwitch(item.getFriendSwitch());
                            // Writes the address-book name back onto the server entry, so an entry
                            // later shown from this list carries the local name.
                            item.setMobileContactName(contact.getMobileContactName());
                        }
                    }
                    results.add(contact);
                }
                // results.contains relies on ContactsInfoVO's equals. Entries that it does not
                // find get a sort letter and are appended as extra rows.
                for (ContactsInfoVO friend : friendContacts) {
                    if (!results.contains(friend)) {
                        // The sort letter is the first pinyin letter of userName, in upper case. A
                        // blank name or a first character outside A–Z becomes "#". For example,
                        // "zhang…" gives "Z", and a name starting with a digit gives "#".
                        String sortLetters = "";
                        try {
                            if (StringUtils.isNotBlank(friend.getUserName())) {
                                sortLetters = PinyinUtils.toPinyin(friend.getUserName()).substring(0, 1).toUpperCase();
                            }
                            if (sortLetters.matches("[A-Z]")) {
                                friend.setSortLetters(sortLetters.toUpperCase());
                            } else {
                                friend.setSortLetters("#");
                            }
                        } catch (Exception e) {
                            // On an exception the friend keeps whatever sort letter it had, but it
                            // is still added on the next line.
                            e.printStackTrace();
                        }
                        results.add(friend);
                    }
                }

                // Goes through the outer adapter field, which holds this same instance. results is
                // a separate list, so clearing mobileContacts in setMobileContacts does not empty
                // it.
                adapter.setMobileContacts(results);
            }
        }

        /**
         * Copies the list, rebuilds sectionLetters from it and allocates a new checkedItems array,
         * so all earlier row flags are dropped. It then refreshes the list.
         */
        public void setMobileContacts(List<ContactsInfoVO> mobileContacts) {
            this.mobileContacts.clear();
            this.mobileContacts.addAll(mobileContacts);
            sectionLetters = ContactHelper.buildSectionIndex(this.mobileContacts);
            // The second dimension uses the total contact count, an upper bound on any one
            // section's size.
            checkedItems = new boolean[sectionLetters.length][mobileContacts.size()];
            this.notifyDataSetChanged();
        }

        /**
         * Returns the in-section position itself, not the contact; rows look their contact up
         * again in getItemView.
         */
        @Override
        public Object getItemInSection(int sectionPosition, int itemPosition) {
            return itemPosition;
        }

        @Override
        public long getItemIdInSection(int sectionPosition, int itemPosition) {
            return itemPosition;
        }

        @Override
        public int computeSectionCount() {
            return sectionLetters.length;
        }

        /**
         * Filters the whole list by the section letter on every call. With no sections it returns
         * 0 for any position.
         */
        @Override
        public int getItemCountInSection(int position) {
            return sectionLetters.length > 0
                    ? ContactHelper.filterBySortLetter(mobileContacts, sectionLetters[position]).size() : 0;
        }

        @Override
        public View getItemView(final int section, final int position, View convertView, ViewGroup parent) {
            // Finds the row's contact by filtering the list by the section letter and taking the
            // item at the in-section position; the same lookup is repeated in openContactDetail.
            final ContactsInfoVO contact = ContactHelper.filterBySortLetter(mobileContacts, sectionLetters[section]).get(position);
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.item_mobile_contacts_list, null);
                viewHolder.avatarView = (CircleImageView) convertView.findViewById(R.id.item_img);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_name);
                viewHolder.nameSingleView = (TextView) convertView.findViewById(R.id.item_name_single);
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.item_content);
                viewHolder.rightTextView = (TextView) convertView.findViewById(R.id.item_right_text);
                viewHolder.rightButton = (Button) convertView.findViewById(R.id.item_right_button);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A row is flagged as registered when its number equals any match's number. The flag
            // is only ever set here.
            for (int i = 0; i < friendContacts.size(); i++) {
                if (contact.getMobilephone().equals(friendContacts.get(i).getMobilephone())) {
                    checkedItems[section][position] = true;
                }
            }

            viewHolder.nameView.setText(contact.getMobileContactName());
            viewHolder.nameSingleView.setText(contact.getMobileContactName());
            // Registered rows show avatar, name and organization, and open the user's detail page
            // when tapped.
            if (checkedItems[section][position]) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openContactDetail(view, section, position);
                    }
                });
                String url = ApiUrls.getSmallAvatarUrl(contact.getUserId());
                ImageLoader.getInstance().displayImage(url, viewHolder.avatarView);
                viewHolder.nameSingleView.setVisibility(View.GONE);
                viewHolder.nameView.setVisibility(View.VISIBLE);
                viewHolder.contentView.setVisibility(View.VISIBLE);
                viewHolder.contentView.setText("示例机构:" + contact.getUserName());
                // The user's own entry hides both the friend label and the add button.
                if (UserConfigManager.getInstance().getUserId4().equals(contact.getUserId())) {
                    viewHolder.rightButton.setVisibility(View.INVISIBLE);
                    viewHolder.rightTextView.setVisibility(View.INVISIBLE);
                } else if (contact.getRelation().equals("2")) {
                    // 好友
                    viewHolder.rightButton.setVisibility(View.INVISIBLE);
                    viewHolder.rightTextView.setVisibility(View.VISIBLE);
                } else {
                    // 非好友
                    viewHolder.rightButton.setVisibility(View.VISIBLE);
                    viewHolder.rightTextView.setVisibility(View.INVISIBLE);
                    // The row's contact is stored on the button, so a recycled button acts on the
                    // contact it was last bound to.
                    viewHolder.rightButton.setTag(R.id.tag_msg, contact);
                    viewHolder.rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final ContactsInfoVO friendContact = (ContactsInfoVO) view.getTag(R.id.tag_msg);
                            // If the contact's friend switch is on, the verification screen opens.
                            // Otherwise a request is sent at once with a message built from the
                            // current user's name; on success a toast shows and a chat opens.
                            if (ContactHelper.isFriendSwitchOn(friendContact)) {
                                // 打开,需要验证
                                ContactHelper.openFriendVerify(getActivity(), friendContact.getUserId());
                            } else {
                                String description = StringResources.getString(R.string.friend_verify_request_msg, UserConfigManager.getInstance().getCurrentUser().getUserName());
                                // Captured as finals so that openChat can use them after the
                                // request succeeds.
                                final String userId = friendContact.getUserId();
                                final String userName = friendContact.getUserName();
                                ContactHelper.queryWithNetworkCheck(friendContact.getUserId(), description, new FriendRequestService.FriendRequestCallback() {
                                    @Override
                                    public void onSuccess() {
                                        ToastUtils.showToast(getActivity(), StringResources.getString(R.string.friend_added));
                                        openChat();
                                    }

                                    @Override
                                    public void onFailure(String message) {
                                        ToastUtils.showToast(getActivity(), message);
                                    }

                                    private void openChat() {
                                        final ContactHelper.ChatArgs args = new ContactHelper.ChatArgs();
                                        args.setAvatarUrl(ApiUrls.getSmallAvatarUrl(userId));
                                        args.setUserId(userId);
                                        args.setName(userName);
                                        ContactHelper.openChat(getActivity(), args);
                                    }
                                });
                            }
                        }
                    });
                }

            } else {
                // Unregistered rows reset everything a recycled registered row may have set,
                // including its click listener and avatar.
                viewHolder.avatarView.setImageResource(R.drawable.icon_default_person_small);
                convertView.setOnClickListener(null);

                viewHolder.nameSingleView.setVisibility(View.VISIBLE);
                viewHolder.nameView.setVisibility(View.GONE);
                viewHolder.contentView.setVisibility(View.GONE);
                viewHolder.rightButton.setVisibility(View.INVISIBLE);
                viewHolder.rightTextView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        /**
         * Looks the contact up again at click time from the section and position, and passes only
         * its userId to the detail screen.
         */
        void openContactDetail(View view, int section, int position) {
            ContactsInfoVO mobileContact = ContactHelper.filterBySortLetter(mobileContacts, sectionLetters[section]).get(position);
            final ContactHelper.ContactDetailArgs args = new ContactHelper.ContactDetailArgs();
            args.setUserId(mobileContact.getUserId());
            ContactHelper.openContactDetail(getActivity(), args);
        }

        /**
         * Non-empty sections get a header showing their letter; empty ones get the null-head
         * layout. A new view is inflated on every call, and convertView is never reused.
         */
        @Override
        public View getSectionView(int position, View convertView, ViewGroup parent) {
            View layout = null;
            if (getItemCountInSection(position) > 0) {
                layout = LayoutInflater.from(MobileContactsActivity.this.getActivity()).inflate(R.layout.groups_list_head, null);
                TextView textView = (TextView) layout.findViewById(R.id.group_head_name);
                textView.setText(sectionLetters[position]);
            } else {
                layout = LayoutInflater.from(MobileContactsActivity.this.getActivity()).inflate(R.layout.groups_list_null_head, null);
            }
            return layout;
        }

    }

}
