package com.neusoft.snap.reponse;

import com.neusoft.snap.reponse.team.inner.TeamDiscussContent;

/**
 * The bodyParameter JSON of a team discussion.
 */
public class TeamDiscussContentResponse {
    public TeamDiscussContent content;
}
