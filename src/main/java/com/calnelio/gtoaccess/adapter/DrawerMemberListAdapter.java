/*
 * Supplies the rows of the drawer's site member list. loadSiteMembers builds the list from the
 * site configuration and keeps only users whose id matches the logged-in user id, ignoring case.
 * It asks the site store to refresh the site when no configuration is loaded yet. When nothing
 * matches, a Site object is added so the list always has a row. getView fills each row's name from
 * a SiteUser or SiteInvite and its status from the current user's profile.
 */
package com.calnelio.gtoaccess.adapter;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import sdk.cloud.client.model.SiteConfiguration;
import sdk.cloud.client.model.SiteInvite;
import sdk.cloud.client.model.SiteUser;
import sdk.cloud.client.model.UserProfile;
import sdk.cloud.client.service.LocalDataStore;

import com.calnelio.gtoaccess.R;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.model.Site;

import java.util.ArrayList;
import java.util.List;

public class DrawerMemberListAdapter extends BaseAdapter {

  Activity activity;
  List<Object> members;
  LayoutInflater inflater;
  Site site;

  public DrawerMemberListAdapter(Activity act, Site aSite) {
    super();
    activity = act;
    inflater = LayoutInflater.from(activity);

    site = aSite;

    loadSiteMembers();
  }

  public boolean areAllItemsEnabled() {
    return true;
  }

  public int getCount() {
    return members.size();
  }

  public Object getItem(int position) {
    if (position < 0 || position >= members.size()) {
      return null;
    }

    return members.get(position);
  }

  public List<Object> getItems() {
    return members;
  }

  public long getItemId(int position) {
    return 0;
  }

  public int getItemViewType(int position) {
    return 0;
  }

  /**
   * Inflates a new view on every call. Each row's status line shows the logged-in user's profile
   * status text. An item that is neither a SiteUser nor a SiteInvite, such as the Site added by
   * loadSiteMembers, gets an empty name.
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = inflater.inflate(R.layout.drawer_site_member_item, null);

    Object memberObject = members.get(position);
    UserProfile profile = UserManager.getInstance().getUserProfile();
    String statusText = "";
    if (profile !=null) {
      statusText = profile.getStatusText();
    }
    String name = "";
    // A SiteUser's name is read only while a user id is logged in; otherwise the name stays empty.
    if (memberObject instanceof SiteUser) {
      if (GtoApplication.getLoggedInUserId() != null) {
        name = ((SiteUser) memberObject).getDisplayName();
      }
    } else if (memberObject instanceof SiteInvite){
      SiteInvite invite = (SiteInvite) memberObject;
      name = invite.getDisplayName();
    }
    // set member name
    TextView txtName = view.findViewById(R.id.member_name_text);
    txtName.setText(name);

    // set member status
    TextView txtStatus = view.findViewById(R.id.member_status_text);
    txtStatus.setText(statusText);

    return view;
  }

  public int getViewTypeCount() {
    return members.size();
  }

  public boolean hasStableIds() {
    return false;
  }

  public boolean isEmpty() {
    return members.size() == 0;
  }

  public boolean isEnabled(int position) {
    return true;
  }

  /**
   * Replaces the member list with a new one built from the current site, so callers holding the
   * list from getItems keep the old one.
   */
  public void loadSiteMembers() {
    SiteConfiguration sc = site.getSiteConfiguration();

    if (sc == null) {
      LocalDataStore.getSiteStore().refreshSite(site.getSiteId());
    }

    String loggedInUserId = GtoApplication.getLoggedInUserId();

    members = new ArrayList<Object>();

    if (sc != null) {
      List<SiteUser> users = sc.getSiteUsers();
      for(int i=0; i<users.size(); i++){
        if (users.get(i).getUserId().equalsIgnoreCase(loggedInUserId)) {
          members.add(users.get(i));
        }
      }
    } else {
      LocalDataStore.getSiteStore().refreshSite(site.getSiteId());
    }

    // With no matching user, a Site with id "0" is added, so getCount is at least 1.
    if (members.size() == 0) {
      Site defaultSite = new Site();
      defaultSite.setSiteId("0");
      defaultSite.setSiteName("Default Site");
      members.add (defaultSite);
    }
  }

  /**
   * The list registers here, so that notifyDataSetChanged reaches it.
   */
  public void registerDataSetObserver(DataSetObserver observer) {
    super.registerDataSetObserver(observer);
  }

  /**
   * Only swaps the site reference; the members stay as loaded until loadSiteMembers runs again.
   */
  public void setSite(Site site) {
    this.site = site;
  }

  public void unregisterDataSetObserver(DataSetObserver observer) {
    super.unregisterDataSetObserver(observer);
  }
}
