/*
 * Exercises the agent site's carrier-company screen against the test server. Each test logs in as
 * an agent site and opens the list from Settings. It then adds, renames and deletes companies, and
 * checks the rows, the toasts and a freshly opened screen for the server's state. Checks poll the
 * rendered row texts, because answers arrive from the server's thread.
 */
package cn.calmezo.order_register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

import cn.calmezo.order_register.ui.activity.AgentBusinessMngActivity;

public class AgentBusinessTest extends ManageTestCase {

    /** Settings (agent site login 300001) -> 代办点承运公司管理, loaded from the server. */
    private Activity companies() throws Exception {
        final Activity list = row(login("300001", "654321"), "代办点承运公司管理");
        assertTrue(list instanceof AgentBusinessMngActivity);
        // Waits for the server's two companies, so later steps start from a known list.
        waitUntil(() -> names(list).equals(Arrays.asList("示例物流甲", "示例物流乙")));
        return list;
    }

    private java.util.List<String> names(Activity list) {
        return texts(list, R.id.item_business_tv_site_name);
    }

    /** Types a name into the open name dialog and confirms it. */
    private void enter(String name) {
        ((TextView) dialog().findViewById(R.id.dialog_add_employee_edt_tel_num)).setText(name);
        dialog(R.id.dialog_add_employee_btn_confirm);
    }

    @Test
    public void listedAddedRenamedAndDeleted() throws Exception {
        final Activity list = companies();
        menu(list, R.id.action_add);
        enter("示例物流丙");
        // The new name is appended as the third row.
        waitUntil(() -> names(list).size() == 3);
        assertEquals("示例物流丙", names(list).get(2));

        // Tapping a row opens a popup whose resetPwd entry opens the name dialog for a rename; the
        // renamed row keeps its place.
        tapRow(list, R.id.item_business_tv_site_name, "示例物流甲");
        popup(R.id.pw_tv_resetPwd);
        enter("示例物流丁");
        waitUntil(() -> "修改成功".equals(toast()));
        assertEquals(Arrays.asList("示例物流丁", "示例物流乙", "示例物流丙"), names(list));

        tapRow(list, R.id.item_business_tv_site_name, "示例物流乙");
        // The fire entry asks for confirmation before the company is removed.
        popup(R.id.pw_tv_fire);
        dialog(R.id.dialog_logout_btn_confirm);
        waitUntil(() -> names(list).size() == 2);
        // the server holds the changes: a fresh list shows them
        final Activity again = launch(AgentBusinessMngActivity.class);
        waitUntil(() -> names(again).equals(Arrays.asList("示例物流丁", "示例物流丙")));
    }

    @Test
    public void refusesAnEmptyOrTakenName() throws Exception {
        final Activity list = companies();
        menu(list, R.id.action_add);
        // An empty name is refused at once: the toast is read without waiting, and the dialog
        // stays open.
        enter("");
        assertEquals("公司名称不能为空", toast());
        assertTrue(dialog().isShowing());
        enter("示例物流乙");
        // A name already on the list is refused only after the server answers, so this waits; the
        // list keeps its two rows.
        waitUntil(() -> "承运公司已存在".equals(toast()));
        assertEquals(2, names(list).size());
    }
}
