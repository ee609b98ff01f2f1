/*
 * Groups activity, time-spent, view and custom-event conditions; only activityViews defaults
 * non-null, and both time fields default to 0.
 */
package sdk.main.core.inappmessaging.model.message

data class WhenAndWhereConditions(

    var activityNames: ActivityNames? = null,

    var activityData: ActivityData? = null,

    var timeSpentOnActivity: Long = 0L,

    var timeSpentOnApp: Long = 0L,

    var activityViews: ActivityViews? = ActivityViews(),

    var customEvent: CustomEvent? = null

)
