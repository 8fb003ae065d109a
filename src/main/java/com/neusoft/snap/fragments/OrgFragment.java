/*
 * Builds the organisation grid from a JSON list held in a string resource and pairs each parsed
 * entry with an icon by its position. The icon stored on the entity then links everything else:
 * the adapter draws it, and a tap maps it back to an introduction string through the parallel
 * arrays. The federation text opens its own introduction directly.
 */
package com.neusoft.snap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.artnchina.njwl.R;
import com.neusoft.nmaf.base.BaseFragment;
import com.neusoft.snap.activities.WenLianOrgIntroduceActivity;
import com.neusoft.snap.certify.MemCertifyState.vo.WenlianDeptInfoEntity;
import com.neusoft.snap.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The organisation tab, open without login: the federation and its member associations. The
 * associations come from the dept_info list, in the order of their icons and introductions below
 * (the same order the certification screen relies on); a tap shows the introduction.
 */
public class OrgFragment extends BaseFragment {

    /**
     * Parallel to deptIntroduces: index i of both arrays belongs to the i-th entry of dept_info,
     * so reordering one array without the other shows the wrong introduction.
     */
    private int[] deptIcons = new int[]{
            R.drawable.wenlian_12_write,
            R.drawable.wenlian_01_opera,
            R.drawable.wenlian_03_music,
            R.drawable.wenlian_06_dance,
            R.drawable.wenlian_04_art,
            R.drawable.wenlian_09_book,
            R.drawable.wenlian_02_film,
            R.drawable.wenlian_08_photo,
            R.drawable.wenlian_07_people,
            R.drawable.wenlian_13_discuss
    };

    /**
     * Must be at least as long as deptIcons, since introduceOf reads this array at an index found
     * in deptIcons.
     */
    private int[] deptIntroduces = new int[]{
            R.string.org_introduce_write,
            R.string.org_introduce_opera,
            R.string.org_introduce_music,
            R.string.org_introduce_dance,
            R.string.org_introduce_art,
            R.string.org_introduce_book,
            R.string.org_introduce_film,
            R.string.org_introduce_photo,
            R.string.org_introduce_people,
            R.string.org_introduce_discuss
    };

    /**
     * Kept on the fragment, so it outlives a recreated view; the grid adapter and the click
     * listener both index into it by grid position.
     */
    private List<WenlianDeptInfoEntity> depts = new ArrayList<WenlianDeptInfoEntity>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_org, container, false);
        TextView federationView = (TextView) view.findViewById(R.id.org_federation);
        GridView gridView = (GridView) view.findViewById(R.id.org_grid);

        federationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WenLianOrgIntroduceActivity.start(getActivity(), R.string.org_introduce_federation,
                        getString(R.string.org_federation_name));
            }
        });

        // Cleared because onCreateView runs again when the view is recreated; without it the
        // associations would appear twice.
        depts.clear();
        // A null result leaves the grid empty, while the federation entry still works.
        List<WenlianDeptInfoEntity> parsed = JsonUtils.fromJsonList(getString(R.string.dept_info), WenlianDeptInfoEntity.class);
        if (parsed != null) {
            // Only the associations that have an icon and an introduction are listed.
            for (int i = 0; i < parsed.size() && i < deptIcons.length; i++) {
                WenlianDeptInfoEntity dept = parsed.get(i);
                // A null entry is skipped but i still counts it, so later entries keep the icon of
                // their place in dept_info: with entry 2 null, entry 3 still gets deptIcons[3].
                if (dept != null) {
                    dept.setResId(deptIcons[i]);
                    depts.add(dept);
                }
            }
        }
        gridView.setAdapter(new DeptGridAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // position is a grid position and so an index into depts, the same list the
                // adapter reports as its items.
                WenlianDeptInfoEntity dept = depts.get(position);
                WenLianOrgIntroduceActivity.start(getActivity(), introduceOf(dept), dept.getDeptName());
            }
        });
        return view;
    }

    /**
     * The introduction is found by the dept's icon, which was given by its position.
     */
    private int introduceOf(WenlianDeptInfoEntity dept) {
        // The first matching icon wins; every dept built above got its icon from deptIcons, so 0
        // is reached only for an icon not in that array.
        for (int i = 0; i < deptIcons.length; i++) {
            if (deptIcons[i] == dept.getResId()) {
                return deptIntroduces[i];
            }
        }
        return 0;
    }

    private class DeptGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return depts.size();
        }

        @Override
        public Object getItem(int position) {
            return depts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and only its icon and name are set again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_org_grid, parent, false);
            }
            WenlianDeptInfoEntity dept = depts.get(position);
            ((ImageView) convertView.findViewById(R.id.org_item_icon)).setImageResource(dept.getResId());
            ((TextView) convertView.findViewById(R.id.org_item_name)).setText(dept.getDeptName());
            return convertView;
        }
    }
}
