package qtec.http;

/**
 * The ordinal travels as Message.what and is mapped back with values(), so reordering or inserting
 * constants changes routing. name() is sent as the proc query value.
 */
public enum Procedure {

    IE_GETAPPVERSION,           // 버전 확인 웹 서비스
    PROC_LOCATION_UPDATE,
    PROC_LOCATION_ADDRESS,
    PROC_FIRST_LOCATION,
    PROC_GEOCODE_ADDRESS,
    APP_TEST_GPSLOG,        // GPS LOG
    PSH_APPPUSHCHECK,      // APP PUSH
    ie_OrderInsert2,        // 웹콜
    EXCEPTION,
    ;
}
