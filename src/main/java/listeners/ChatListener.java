package listeners;

import com.zoho.livechat.android.models.Department;

/** Told of what a visitor's form answers lead to. */
public interface ChatListener {
    void onFormContextCompleted(String chid);

    void onDepartmentSelected(Department department, String chid);
}
