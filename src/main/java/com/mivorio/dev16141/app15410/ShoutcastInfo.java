package com.mivorio.dev16141.app15410;

/**
 * A SHOUTcast server's status, as its 7.html page gives it: "current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate, title".
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String stationName = "";

    /** The one instance that means "no info". */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses the body of a 7.html page; null when it is not one.
     */
    static ShoutcastInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (fields.length > 6) {
            info.stationName = fields[6].trim();
        }
        return info;
    }

    String getStationName() {
        return stationName;
    }
}
