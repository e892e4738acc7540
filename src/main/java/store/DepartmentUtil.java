package store;

import android.content.SharedPreferences;

import com.zoho.livechat.android.models.Department;
import com.zoho.livechat.android.utils.LiveChatUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import core.DeviceConfig;
import serialization.JsonUtil;

/**
 * The embed's departments, kept in the preferences as a JSON list under "departments", each
 * {"id", "name", "available"}.
 */
public class DepartmentUtil {
    static final String DEPARTMENTS = "departments";

    /** The departments in stored order: available ones, or all with includeOffline; only those named name when given. */
    public static ArrayList<Department> getDepartments(boolean includeOffline, String name) {
        ArrayList<Department> departments = new ArrayList<>();
        SharedPreferences prefs = DeviceConfig.getPreferences();
        String stored = prefs == null ? null : prefs.getString(DEPARTMENTS, null);
        if (stored == null) {
            return departments;
        }
        for (Object item : (ArrayList<?>) JsonUtil.fromJson(stored)) {
            Hashtable<?, ?> department = (Hashtable<?, ?>) item;
            boolean available = Boolean.TRUE.equals(department.get("available"));
            Department found = new Department(LiveChatUtil.getString(department.get("id")), LiveChatUtil.getString(department.get("name")));
            if ((includeOffline || available) && (name == null || name.equalsIgnoreCase(found.getName()))) {
                departments.add(found);
            }
        }
        return departments;
    }
}
