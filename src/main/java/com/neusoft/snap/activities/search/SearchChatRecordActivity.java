/*
 * Searches stored chat messages by keyword and lists the matches. onCreate inflates the layout,
 * finds the views, registers the back button, text watcher and search key, then fills the list
 * from the keyword and message list passed in the intent. Each later edit or search-key press
 * calls searchRecords, which queries SnapDBManager.getGroupedLatestMessages with the keyword and
 * puts the converted rows into the shared messages list and adapter. The adapter is made lazily,
 * either from the intent list or from the first non-empty search.
 */
package com.neusoft.snap.activities.search;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.snap.adapter.ChatRecordAdapter;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.MessageUtils2;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.vo.MessageVO;

import java.util.ArrayList;
import java.util.List;

public class SearchChatRecordActivity extends NmafFragmentActivity {
    private SnapTitleBar titleBar;
    private ListView listView;
    private ChatRecordAdapter adapter;
    private SearchEditText searchEdit;

    /**
     * Keyword handed in by the caller; it only seeds the edit box and the first adapter, while
     * later searches take the text from the box or the watcher.
     */
    private String searchStr;

    /**
     * Starts as an empty list so searchRecords can clear it even when it runs before loadData has
     * read the intent's list.
     */
    private List<ReceivedMessageBodyBean> messages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_chat_record);
        initViews();
        setListeners();
        // Order matters: setText in loadData fires the watcher registered in setListeners, so a
        // database search runs for the passed keyword before the intent's list replaces messages
        // and the adapter.
        loadData();
    }

    public void initViews() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        listView = (ListView) findViewById(R.id.search_chat_record_listview);
        searchEdit = (SearchEditText) findViewById(R.id.search_chat_record_search_edit);
    }

    public void setListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchEdit.addTextChangedListener(textWatcher);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); //隐藏键盘

                    // The search key trims the typed text, whereas the text watcher below passes
                    // it untrimmed.
                    searchRecords(searchEdit.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Built in the field initializer, so it already exists when setListeners registers it during
     * onCreate.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            searchRecords(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public void loadData() {
        searchStr = getIntent().getStringExtra("searchStr");
        searchEdit.setText(searchStr);
        // The list arrives serialized under msg_list; when it is absent an empty list is kept so
        // later searches can clear it.
        messages = (List<ReceivedMessageBodyBean>) getIntent().getSerializableExtra("msg_list");
        if (messages != null) {
            adapter = new ChatRecordAdapter(getActivity(), messages, searchStr);
            listView.setAdapter(adapter);
        } else {
            messages = new ArrayList<>();
        }
    }

    /**
     * An empty keyword with an existing adapter just empties the shown list; an empty keyword with
     * no adapter yet falls into the database branch. A new adapter is made only when none exists
     * and the query returned rows, so a first search with zero hits leaves the list view without
     * an adapter.
     */
    public void searchRecords(String keyword) {
        if (TextUtils.isEmpty(keyword) && adapter != null) {
            messages.clear();
            adapter.updateData(messages, keyword);
        } else {
            List<MessageVO> messageVOList = SnapDBManager.getInstance(getApplicationContext()).getGroupedLatestMessages(keyword);
            messages.clear();
            messages = MessageUtils2.toMessageBeans(messageVOList);
            if (adapter != null || messages.size() > 0) {
                if(adapter != null){
                    adapter.updateData(messages, keyword);
                }else{
                    adapter = new ChatRecordAdapter(getActivity(), messages, keyword);
                    listView.setAdapter(adapter);
                }
            }
        }
    }
}
