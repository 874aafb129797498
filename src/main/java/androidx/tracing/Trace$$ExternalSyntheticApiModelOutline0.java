/*
 * Groups static one-line helpers that each build a platform object or make a single call: job
 * trigger URIs, accessibility touch delegates, file-system exceptions, VPN underlying networks and
 * editor MIME types; they keep no state and need no call order.
 */
package androidx.tracing;

import android.app.job.JobInfo;
import android.net.Network;
import android.net.Uri;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import com.wireguard.android.backend.GoBackend;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.util.Map;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ JobInfo.TriggerContentUri m(Uri uri, int i) {
        return new JobInfo.TriggerContentUri(uri, i);
    }

    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * Returns the boolean that setUnderlyingNetworks reports, passing the array through unchanged.
     */
    public static /* synthetic */ boolean m(GoBackend.VpnService vpnService, Network[] networkArr) {
        return vpnService.setUnderlyingNetworks(networkArr);
    }

    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    /**
     * Named m_2 because its single String parameter matches the FileSystemException helper above,
     * so both cannot be named m.
     */
    public static /* synthetic */ FileSystemLoopException m_2(String str) {
        return new FileSystemLoopException(str);
    }

    public static /* synthetic */ void m(EditorInfo editorInfo, String[] strArr) {
        // Stores the array reference itself, so later writes to the array show through this
        // EditorInfo.
        editorInfo.contentMimeTypes = strArr;
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }
}
