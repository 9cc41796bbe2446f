/*
 * Builds the ordered map of bottom navigation items for the active user, keyed by item id. It
 * first picks one navigation group: an alternate group id from ApptimizeHelper when positive, then
 * the group named "dashboard_nav_" plus the user's classification, then "dashboard_nav". The
 * group's items are then loaded, and the first one may get an alternate home dashboard resource
 * id. Only items that are free or premium purchased are kept, with extra rules per destination. It
 * returns an empty map when there is no user or no group is found.
 */
package com.qualadex.android.viewmodel

import android.content.Context
import com.qualadex.android.ApptimizeHelper
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.UserHelper
import com.qualadex.android.Utils
import com.qualadex.android.model.AppDashboardAsset
import com.qualadex.android.model.NavigationDestination
import com.qualadex.android.model.NavigationGroupAsset
import com.qualadex.android.model.NavigationItemAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A view model that loads navigation items for a bottom navigation view.
 *
 * @param dispatcher The [CoroutineDispatcher] to use when launching coroutines in [loadData].
 */
class BottomNavigationViewModel(override val dispatcher: CoroutineDispatcher = Dispatchers.IO)
    : BaseViewModel<LinkedHashMap<Int, NavigationItemAsset>>(dispatcher) {

    /**
     * Each kept item stores the chosen navigation group's name in its extraBundle under this key.
     */
    companion object {
        const val KEY_NAVIGATION_GROUP_NAME = "key_navigation_group_name"
    }

    /**
     * Returns true only when the dashboard asset exists and at least one holds: it is not
     * hidden-show-on-purchase, it is free, or it is premium purchased. When it returns true, it
     * also writes the dashboard name into the item's extraBundle, so calling it changes the item.
     * Both top-level dashboard items and the items inside a dashboard group use it.
     */
    private fun shouldDisplayDashboard(context: Context, navItem: NavigationItemAsset): Boolean {
        val dashboardAsset: AppDashboardAsset? = AssetHelper.loadAppDashboardAsset(
            context,
            navItem.resourceId
        )

        if (dashboardAsset != null &&
            (!dashboardAsset.hiddenShowOnPurchase
                    || dashboardAsset.isPurchaseOrderFree(context)
                    || dashboardAsset.isPurchaseOrderPremiumPurchased)
        ) {
            // Add the app dashboard name to the nav item asset.
            navItem.extraBundle.putString("key_dashboard_name", dashboardAsset.name)
            return true
        }

        return false
    }

    override suspend fun doOperations(context: Context): LinkedHashMap<Int, NavigationItemAsset> {
        Debug.v()
        // Maintains ordering of nav items so they display in the correct order
        val navItems = LinkedHashMap<Int, NavigationItemAsset>()

        // When no user record loads, the empty map is returned.
        val userDataAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context))
        if (userDataAsset != null) {
            val classification: String? = userDataAsset.classification
            Debug.v("classification: %s", classification)

            var navigationGroupAsset: NavigationGroupAsset? = null

            val alternateDashboardNavId = ApptimizeHelper.getAlternateDashboardNav(context)
            Debug.v("alternateDashboardNavId: %d", alternateDashboardNavId)

            // Each later lookup runs only if the earlier ones left the group null. For example,
            // with an alternate id of 0 and classification "pro", it tries "dashboard_nav_pro" and
            // then "dashboard_nav". A null or empty classification skips the middle lookup.
            if (alternateDashboardNavId > 0) {
                navigationGroupAsset = AssetHelper.loadNavigationGroup(
                    context,
                    alternateDashboardNavId
                )
            }

            if (navigationGroupAsset == null) {
                if (classification?.isNotEmpty() == true) {
                    navigationGroupAsset = AssetHelper.loadNavigationGroupByName(
                        context,
                        "dashboard_nav_$classification"
                    )
                }
            }

            if (navigationGroupAsset == null) {
                navigationGroupAsset = AssetHelper.loadNavigationGroupByName(
                    context,
                    "dashboard_nav"
                )
            }

            Debug.v("navigationGroupAsset: %s", navigationGroupAsset)
            if (navigationGroupAsset != null) {
                // The same tieredIds go to the top-level load and to every inner dashboard group
                // load below.
                val tieredIds: List<Int> =
                    Utils.getHiddenNavItemIdsTieredUsers(
                        context
                    )
                val targetId: Int = navigationGroupAsset.id
                val loadedNavItems: ArrayList<NavigationItemAsset> =
                    AssetHelper.loadNavigationItemsByGroupId(context, targetId, tieredIds)

                val alternateHomeDashboardId = ApptimizeHelper.getAlternateHomeDashboardId(context)
                // Only the first loaded item is changed, and the empty check keeps index 0 from
                // throwing.
                if (alternateHomeDashboardId > 0) {
                    if (loadedNavItems.isNotEmpty()) {
                        loadedNavItems[0].resourceId = alternateHomeDashboardId
                    }
                }

                // Items go into the LinkedHashMap in the order loadedNavItems returns them. An
                // item skipped by continue gets neither the group name nor a map entry.
                for (navigationItemAsset in loadedNavItems) {
                    Debug.v("navigationItemAsset: %s", navigationItemAsset)
                    if (navigationItemAsset.isPurchaseOrderFree(context) || navigationItemAsset.isPurchaseOrderPremiumPurchased) {
                        // For a dashboard group, inner items with destination "catalog" are always
                        // kept, "dashboard" items are kept only if shouldDisplayDashboard passes,
                        // and all other destinations are dropped. For example, the inner items
                        // [catalog, hidden dashboard, other] leave a list of size 1.
                        if ("dashboard_group" == navigationItemAsset.navigationDestination) {
                            Debug.v("dashboard_group")
                            val groupNavItems: List<NavigationItemAsset?> =
                                AssetHelper.loadNavigationItemsByGroupId(
                                    context,
                                    navigationItemAsset.resourceId,
                                    tieredIds
                                )

                            // remove nav items we shouldn't show for correct size
                            val innerDashboards =
                                ArrayList<NavigationItemAsset>()
                            for (group in groupNavItems) {
                                Debug.v("group: navItem: %s", group)
                                // A null entry in groupNavItems throws here.
                                val destination: String? = group!!.navigationDestination
                                val add: NavigationItemAsset?
                                if ("catalog" == destination) {
                                    add = group
                                } else if ("dashboard" == destination) {
                                    add = if (shouldDisplayDashboard(context, group)) {
                                        group
                                    } else {
                                        null
                                    }
                                } else {
                                    add = null
                                }
                                if (add != null) {
                                    innerDashboards.add(add)
                                }
                            }

                            val size = innerDashboards.size
                            Debug.v("size: %d", size)
                            // A group with no inner dashboards left is dropped completely.
                            if (size == 0) {
                                continue
                            }
                            navigationItemAsset.extraBundle.putParcelableArrayList(
                                "bundle_extra_inner_dashboards",
                                innerDashboards
                            )
                        } else if ("dashboard" == navigationItemAsset.navigationDestination) {
                            Debug.v("dashboard")
                            // A top-level dashboard is dropped when shouldDisplayDashboard fails.
                            if (!shouldDisplayDashboard(context, navigationItemAsset)) {
                                continue
                            }
                        } else if (NavigationDestination.isUpgradeDestination(navigationItemAsset.navigationDestination)) {
                            Debug.v("upgrade")
                            // An upgrade destination is dropped for paid users.
                            if (UserHelper.isPaidUser(context)) {
                                // hide upgrade if they had one purchased
                                continue
                            }
                        }
                        navigationItemAsset.extraBundle.putString(
                            KEY_NAVIGATION_GROUP_NAME,
                            navigationGroupAsset.name
                        )
                        // If a later item has the same id, it replaces the value, but the entry
                        // keeps its first position in the order.
                        navItems[navigationItemAsset.id] = navigationItemAsset
                    }
                }
            }
        }

        // An empty map is still returned when the group is found but every item is filtered out.
        return navItems
    }
}
