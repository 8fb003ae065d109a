package com.neusoft.snap.activities.group.team;

import com.neusoft.nmaf.base.NmafFragmentActivity;

/**
 * Base of the team screens (team home, info, members, meetings and discussions). Each screen
 * handles the team events it cares about itself; the shared behaviour comes from
 * NmafFragmentActivity.
 */
public class TeamBaseActivity extends NmafFragmentActivity {

    /**
     * The team (its group id) this screen shows. Each screen sets it from its "TEAM_TEAM_ID"
     * extra; team events for other groups are ignored by comparing with it.
     */
    protected String teamId = "";
}
