/*
 * Runs the system ping for a host and parses its output line by line into a PingResult. If the
 * command yields no line list, code is set to CODE_CMD_FAILED. Each line is tried against every
 * pattern: the first bracketed address sets ip, a loss percentage sets loss and code 0, and either
 * the Unix min/avg/max triple or the Windows Minimum/Maximum/Average line sets the delays. Fields
 * with no match stay 0 or null.
 */
package com.yy.pm.utils;

import com.yy.pm.openvpn3.util_pc_android.Util;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 系统 ping 的结果：目标地址、丢包率(%)与最小/平均/最大延时(ms)；code 为0表示读到了统计结果
 */
public class PingResult {
    public static final int CODE_CMD_FAILED = -1;
    public static final int CODE_NO_SUMMARY = -2;

    /**
     * Captures the address inside parentheses or brackets: an IPv4 dotted quad, or a run of hex
     * digits and colons that contains a colon.
     */
    private static final Pattern IP = Pattern.compile("[(\\[](\\d+\\.\\d+\\.\\d+\\.\\d+|[0-9a-fA-F:]+:[0-9a-fA-F:]*)[)\\]]");
    /**
     * Matches both "0% packet loss" and the Windows "(0% loss)"; for example "25.0% packet loss"
     * gives 25.0.
     */
    private static final Pattern LOSS = Pattern.compile("([\\d.]+)%\\s*(packet\\s+)?loss");
    // Linux / macOS: "rtt min/avg/max/mdev = 0.04/0.05/0.06/0.01 ms"
    private static final Pattern RTT = Pattern.compile("=\\s*([\\d.]+)/([\\d.]+)/([\\d.]+)");
    // Windows: "Minimum = 1ms, Maximum = 2ms, Average = 1ms"
    private static final Pattern RTT_WIN = Pattern.compile("Minimum = (\\d+)ms, Maximum = (\\d+)ms, Average = (\\d+)ms");

    /**
     * Starts as CODE_NO_SUMMARY and becomes 0 only when a loss line is parsed.
     */
    public int code = CODE_NO_SUMMARY;
    public String host;
    public String ip;
    public float loss;
    public float min;
    public float avg;
    public float max;

    public static PingResult getRTT(String cmd, int count, String host) {
        PingResult result = new PingResult();
        result.host = host;
        // Windows ping takes -n for the count; the others take -c.
        String[] command = {cmd, Util.isWindows() ? "-n" : "-c", String.valueOf(count), host};
        List<String> lines = PCUtil.execCmd(command, count + 10);
        if (lines == null) {
            result.code = CODE_CMD_FAILED;
            return result;
        }
        for (String line : lines) {
            Matcher m = IP.matcher(line);
            // Only the first matched address is kept, so later lines such as replies do not
            // overwrite it.
            if (result.ip == null && m.find()) {
                result.ip = m.group(1);
            }
            m = LOSS.matcher(line);
            if (m.find()) {
                result.loss = Float.parseFloat(m.group(1));
                result.code = 0;
            }
            m = RTT.matcher(line);
            if (m.find()) {
                result.min = Float.parseFloat(m.group(1));
                result.avg = Float.parseFloat(m.group(2));
                result.max = Float.parseFloat(m.group(3));
            }
            m = RTT_WIN.matcher(line);
            // Windows prints minimum, maximum, average in that order, so groups 2 and 3 are
            // swapped compared with the Unix pattern.
            if (m.find()) {
                result.min = Float.parseFloat(m.group(1));
                result.max = Float.parseFloat(m.group(2));
                result.avg = Float.parseFloat(m.group(3));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
        return String.format(Locale.ROOT, "code=%d host=%s ip=%s loss=%.1f%% min=%.3fms avg=%.3fms max=%.3fms",
                code, host, ip, loss, min, avg, max);
    }
}
