package com.rensarix.nativereflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The layouts hold the views their classes look up, of the types the classes cast them to, and the
 * strings the code formats take the arguments it passes.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private static final String[] LAYOUTS = {
            "activity_welcome layout:FrameLayout",
            "activity_active image:ImageView next:Button before:Button tips_detail:TextView tips_detail_a:TextView develop_help:TextView usb_item:LinearLayout usb_item_text:TextView usb_item_icon:ImageView checkcharge:LinearLayout checkcharge_text:TextView checkcharge_icon:ImageView checkitem:LinearLayout check_text:TextView check_icon:ImageView tips_titls:TextView",
            "activity_detail update_app:View update_fw:View device_test:View back:View deviceName:TextView batteryInfo:TextView fwVersion:TextView soft_version:TextView top_divider:View device_info_layout:View device_info:View qq:View wechar:View website:View qq_arrow:TextView wechat_number_arrow:TextView",
            "activity_devicetest back:View actionview:com.rensarix.nativereflect.widget.DeviceTestShowPointView flag:ImageView",
            "activity_dfunotification circle:com.rensarix.nativereflect.widget.DfuAnimCircle new_version:TextView fw_update_content:TextView updatebt:Button backbt:View",
            "app_item app_icon:ImageView app_name:TextView",
            "activity_phone_info back:View brand:TextView modle:TextView systemversion:TextView processer:TextView processins:TextView soft_version:TextView fw_version:TextView dev_path:TextView cutbitmap:Button is_connect:TextView is_linux_running:TextView linux_version:TextView screen_path:TextView",
            "app_remove_item app_icon:ImageView app_name:TextView remove_app:ImageView",
            "dialogfragment_dfucomplate image:ImageView finish:Button",
            "fragment_deviceconnect button:TextView item_a:View item_b:View item_c:View name:TextView name_1:TextView name_2:TextView address:TextView address_1:TextView address_2:TextView imgDot1:ImageView imgDot2:ImageView imgDot3:ImageView imgDot4:ImageView imgDot5:ImageView",
            "fragment_updatefw updatecontent:TextView button:TextView sure:TextView",
            "activity_download download_view:com.rensarix.nativereflect.widget.AnimCircle tips:TextView sure:Button redownload:TextView",
            "activity_home result:TextView anim:ImageView active_step:Button result_image:ImageView active_text:TextView version:TextView update:Button toptips:View",
            "fragment_updateapp updatecontent:TextView update_seek:ProgressBar button:TextView sure:TextView",
            "windowanim imageview:ImageView",
            "windowguide guide_text:ImageView guide:ImageView guide_frame:View",
            "windowtoast toasttext:TextView",
            "attbitem keyindex:TextView",
            "choice_config_item detail:TextView delete_bt:LinearLayout focus_flag:ImageView delete_icon:ImageView",
            "content text:TextView title_pre:ImageView",
            "title text:TextView title_pre:ImageView",
            "key_down_config_view check:CheckBox seek_reduce:View seek_add:View seekbar:SeekBar seekprogress:TextView press_set:View",
            "mult_click_set_view seek_reduce:View seek_add:View seekbar:SeekBar seekprogress:TextView withpresscheck:CheckBox press_set:View press_reduce:View press_add:View press_seek:TextView press_seekbar:SeekBar",
            "macro_key_config content:FrameLayout down_action:View down_left:View down_text:TextView",
            "key_attb_macro_content key_add:View key_reduce:View key_number:TextView macro_list:androidx.recyclerview.widget.RecyclerView",
            "plug_key_macro_time time_reduce:View time_add:View macro_time_bar:SeekBar time_number:TextView cancel:Button sure:Button showview:View action_time_add:View action_time_reduce:View action_macro_time_bar:SeekBar action_time_number:TextView",
            "plug_addconfig detail:EditText save:TextView cancle:TextView layout:View",
            "plug_choiceconfig listview:androidx.recyclerview.widget.RecyclerView sure:TextView cancel:TextView action_result:TextView",
            "plug_choice_define_config cancle:TextView sure:TextView title:androidx.recyclerview.widget.RecyclerView content:androidx.recyclerview.widget.RecyclerView introduce:TextView",
            "plug_keyattb_config cancel:TextView sure:TextView select_config:TextView view_content:FrameLayout attb_title:TextView key_config:View macro_config:View macro_left:View key_left:View macro_text_a:TextView key_text:TextView",
            "dialog sure:TextView",
    };

    @Test
    public void layoutsHoldTheViewsTheirClassesLookUp() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (String line : LAYOUTS) {
            String[] parts = line.split(" ");
            int layout = R.layout.class.getField(parts[0]).getInt(null);
            View root = inflater.inflate(layout, new FrameLayout(context), false);
            for (int i = 1; i < parts.length; i++) {
                String[] view = parts[i].split(":");
                String type = view[1].contains(".") ? view[1] : "android.widget." + view[1];
                if (view[1].equals("View")) {
                    type = "android.view.View";
                }
                View found = root.findViewById(R.id.class.getField(view[0]).getInt(null));
                assertNotNull(parts[0] + "/" + view[0], found);
                assertTrue(parts[0] + "/" + view[0], Class.forName(type).isInstance(found));
            }
        }
        // The parents whose layout params the code casts.
        View guide = inflater.inflate(R.layout.windowguide, null);
        assertTrue(guide.findViewById(R.id.guide).getParent() instanceof ConstraintLayout);
        assertTrue(guide.findViewById(R.id.guide_frame).getParent() instanceof ConstraintLayout);
        assertTrue(inflater.inflate(R.layout.plug_key_macro_time, null).findViewById(R.id.showview).getParent() instanceof RelativeLayout);
        assertTrue(inflater.inflate(R.layout.plug_addconfig, null).findViewById(R.id.layout).getParent() instanceof RelativeLayout);
        assertTrue(inflater.inflate(R.layout.activity_devicetest, null).findViewById(R.id.flag).getParent() instanceof RelativeLayout);
    }

    @Test
    public void formattedStringsTakeTheCallersArgumentsAndPointColoursDiffer() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("A-2", c.getString(R.string.macro_key_text, "A", 2));
        assertEquals("12", c.getString(R.string.format_number, 12));
        assertTrue(c.getString(R.string.waittime, 9).contains("9"));
        assertTrue(c.getString(R.string.attb_title_text, "X").contains("X"));
        int[] oneArg = {R.string.version, R.string.phone_r, R.string.phone_model, R.string.phone_system_version,
                R.string.phone_processor, R.string.phone_ins, R.string.phone_software_version, R.string.phone_fw_version,
                R.string.phone_dev_path, R.string.is_connect, R.string.is_linux_running, R.string.linux_version, R.string.screen_dev};
        for (int id : oneArg) {
            assertTrue(c.getResources().getResourceEntryName(id), c.getString(id, "v1.2").contains("v1.2"));
        }
        Set<Integer> colours = new HashSet<>();
        for (int i = 1; i <= 10; i++) {
            colours.add(c.getResources().getColor(c.getResources().getIdentifier("point_" + i, "color", c.getPackageName()), null));
        }
        assertEquals(10, colours.size());
        assertEquals(0xFFFFFFFF, c.getResources().getColor(R.color.white, null));
        assertNotEquals(c.getResources().getColor(R.color.white, null), c.getResources().getColor(R.color.macro_select_color, null));
    }
}
