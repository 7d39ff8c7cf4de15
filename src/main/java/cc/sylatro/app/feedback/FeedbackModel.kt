package cc.sylatro.app.feedback

/** Who a filed item is addressed to. Fixed: the team. */
const val TEAM_BY = "Sylatro team"
