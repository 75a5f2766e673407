/*
 * Builds and launches intents that let the user pick an app, mainly for opening content of a given
 * MIME type. queryAll turns one intent into an explicit copy for each matching activity.
 * createChooser wraps such a list in a system chooser. startActivity and startActivityForResult
 * launch either the single intent or that chooser. When a list holds more than one intent, those
 * list-taking methods remove its last element. bundleToString and intentToString render intents
 * and their extras as text for logging.
 */
package com.branelin.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;

import com.branelin.common.logging.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An helper to make easier to use intents.
 */
public class IntentHelper {
    /**
     * Wraps a target in an ACTION_CHOOSER intent; the title and sender are added only when
     * non-null.
     */
    public static Intent createChooser(Intent intent, CharSequence title, IntentSender sender) {
        Intent result = new Intent(Intent.ACTION_CHOOSER);
        result.putExtra(Intent.EXTRA_INTENT, intent);

        if (title != null) {
            result.putExtra(Intent.EXTRA_TITLE, title);
        }

        if (sender != null) {
            result.putExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER, sender);
        }

        // Migrate any clip data and flags from the input intent
        int permFlags = intent.getFlags()&(Intent.FLAG_GRANT_READ_URI_PERMISSION
                |Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                |Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // Only the four URI-grant flags are kept; a target with none of them gets no clip data
        // copied and adds no flags to the chooser.
        if (permFlags != 0) {
            ClipData targetClipData = intent.getClipData();
            // A target with a data URI but no clip data gets a one-item ClipData built from that
            // URI, whose MIME list is the target's type, or empty when the type is null; for
            // example a read-grant target with a content URI and type image/png yields a ClipData
            // listing image/png, and the chooser gains the read flag.
            if (targetClipData == null && intent.getData() != null) {
                ClipData.Item item = new ClipData.Item(intent.getData());
                String[] mimeTypes;
                if (intent.getType() != null) {
                    mimeTypes = new String[] { intent.getType() };
                } else {
                    mimeTypes = new String[] { };
                }
                targetClipData = new ClipData(null, mimeTypes, item);
            }
            // With grant flags but neither clip data nor a data URI, nothing is attached and the
            // flags are dropped.
            if (targetClipData != null) {
                result.setClipData(targetClipData);
                result.addFlags(permFlags);
            }
        }

        return result;
    }

    /**
     * Adds all applications that can accept the intent "intent". The intent itself is not added to
     * the list of intents.
     */
    public static void queryAll(
        PackageManager pm,
        List<Intent> intents,
        Intent intent
    ) {
        // Each resolved activity yields a copy of the input intent pinned to it by an explicit
        // component; results are appended, so entries already in the list are kept and no match
        // adds nothing.
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo actInfo : activities) {
            Intent newIntent = new Intent(intent);
            newIntent.setComponent(new ComponentName(
                actInfo.activityInfo.packageName,
                actInfo.activityInfo.name
            ));
            Debug.log("add intent:" + actInfo.activityInfo.name);
            intents.add(newIntent);
        }
    }

    /**
     * Adds all applications that can accept the a GET_CONTENT intent. The intent itself is not added to
     * the list of intents.
     */
    public static void queryAll(PackageManager pm, List<Intent> intents, String mimeType) {
        queryAll(pm, intents, createGetContent(mimeType));
    }

    /**
     * Adds all applications that can accept the a GET_CONTENT intent. The intent itself is not added to
     * the list of intents.
     */
    public static List<Intent> queryAll(Context context, String mimeType) {
        PackageManager pm = context.getPackageManager();
        List<Intent> intents = new ArrayList<>();

        queryAll(pm, intents, createGetContent(mimeType));
        return intents;
    }

    /**
     * Creates an intent chooser. The last intent is removed from the list and becomes the chooser's
     * target; the remaining intents are offered as initial intents. Returns null for an empty list.
     */
    public static Intent createChooser(List<Intent> intents) {
        Intent chooser = null;
        // An empty list yields null, which startActivity treats as failure.
        if (intents.size() > 0) {
            // With intents [a, b, c], c becomes the untitled target and a and b are stored as the
            // initial-intent Parcelable array.
            chooser = createChooser(intents.remove(intents.size() - 1), null, null);
            chooser.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                intents.toArray(new Parcelable[0])
            );
        }
        return chooser;
    }

    /**
     * Gives Bundle[key=value, ...], with nested bundles rendered recursively; a null bundle gives
     * Bundle[null] and an empty one Bundle[].
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        sb.append("Bundle[");
        if (bundle == null) {
            sb.append("null");
        } else {
            boolean first = true;
            for (String key : bundle.keySet()) {
                if (!first) {
                    sb.append(", ");
                }
                sb.append(key).append('=');
                Object value = bundle.get(key);
                // Arrays are printed through Arrays.toString because their own toString shows only
                // type and hash; an int[] of 1 and 2 prints as k=[1, 2].
                if (value instanceof int[]) {
                    sb.append(Arrays.toString((int[]) value));
                } else if (value instanceof byte[]) {
                    sb.append(Arrays.toString((byte[]) value));
                } else if (value instanceof boolean[]) {
                    sb.append(Arrays.toString((boolean[]) value));
                } else if (value instanceof short[]) {
                    sb.append(Arrays.toString((short[]) value));
                } else if (value instanceof long[]) {
                    sb.append(Arrays.toString((long[]) value));
                } else if (value instanceof float[]) {
                    sb.append(Arrays.toString((float[]) value));
                } else if (value instanceof double[]) {
                    sb.append(Arrays.toString((double[]) value));
                } else if (value instanceof String[]) {
                    sb.append(Arrays.toString((String[]) value));
                } else if (value instanceof CharSequence[]) {
                    sb.append(Arrays.toString((CharSequence[]) value));
                } else if (value instanceof Parcelable[]) {
                    sb.append(Arrays.toString((Parcelable[]) value));
                } else if (value instanceof Bundle) {
                    sb.append(bundleToString((Bundle) value));
                } else {
                    // Other values, including null, go through StringBuilder.append, which writes
                    // null as the word null.
                    sb.append(value);
                }
                first = false;
            }
        }
        sb.append("]");
        return sb.toString();
    }

    public static Intent createGetContent(String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        return intent;
    }

    /**
     * Displays an intent's content, including its extra.
     */
    public static String intentToString(Intent intent) {
        if (intent == null) {
            return null;
        }
        return intent.toString() + ' ' + bundleToString(intent.getExtras());
    }

    /**
     * Returns true only when a launch was handed to the system; an empty list, a null chooser or
     * an ActivityNotFoundException give false.
     */
    public static boolean startActivity(Context context, List<Intent> intents) {
        if (intents.size() > 0) {
            try {
                Intent intent;
                // A single intent is launched directly and stays in the list; with more,
                // createChooser removes the last one.
                if (intents.size() == 1) {
                    intent = intents.get(0);
                } else {
                    intent = createChooser(intents);
                }
                if (intent == null) {
                    return false;
                }
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // context that is not an Activity.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException acte) {
                return false;
            }
        }
        return false;
    }

    /**
     * As in startActivity, a list of several intents is consumed by createChooser.
     */
    public static boolean startActivityForResult(
        Activity activity,
        List<Intent> intents,
        int requestCode
    ) {
        if (intents.size() > 0) {
            try {
                // The outcome reaches the activity's onActivityResult under requestCode.
                if (intents.size() == 1) {
                    activity.startActivityForResult(intents.get(0), requestCode);
                } else {
                    activity.startActivityForResult(createChooser(intents), requestCode);
                }
                return true;
            } catch (ActivityNotFoundException acte) {
                return false;
            }
        }
        return false;
    }
}
