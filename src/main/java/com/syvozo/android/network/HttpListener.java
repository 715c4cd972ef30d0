/*
 * Defines the callbacks a request reports through and the int result codes those reports carry.
 * Each enum constant wraps one int: -1 and 1 to 10 for outcomes that come from the networking code
 * rather than a server, and the HttpStatus values for server replies. A static table built from
 * all the constants turns a raw int back into its constant. Subclasses must implement onError,
 * while the start and finish hooks do nothing unless overridden.
 */
package com.syvozo.android.network;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;

public abstract class HttpListener {

    public enum NMReturnCodeEnum {
        UNKWOWN(-1),
        CANCELED(1),
        PROTOCOL_ERROR(2),
        IO_ERROR(3),
        OUT_OF_MEMORY(4),
        HEAD_ERROR(5),
        NETWORK_ERROR(6),
        INVALID_PARAM(7),
        VALIDATION_ERROR(8),
        INVALID_CONTENT_TYPE(9),
        STORAGE_SPACE_ERROR(10),
        HTTP_OK(HttpStatus.SC_OK),
        HTTP_CREATED(HttpStatus.SC_CREATED),
        HTTP_ACCEPTED(HttpStatus.SC_ACCEPTED),
        HTTP_NON_AUTHORITATIVE_INFORMATION(HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION),
        HTTP_NO_CONTENT(HttpStatus.SC_NO_CONTENT),
        HTTP_RESET_CONTENT(HttpStatus.SC_RESET_CONTENT),
        HTTP_PARTIAL_CONTENT(HttpStatus.SC_PARTIAL_CONTENT),
        HTTP_MULTIPLE_CHOICES(HttpStatus.SC_MULTIPLE_CHOICES),
        HTTP_MOVED_PERMANENTLY(HttpStatus.SC_MOVED_PERMANENTLY),
        /**
         * Backed by SC_MOVED_TEMPORARILY, the HttpStatus name for status 302, so lookup(302)
         * returns this constant.
         */
        HTTP_FOUND(HttpStatus.SC_MOVED_TEMPORARILY),
        HTTP_SEE_OTHER(HttpStatus.SC_SEE_OTHER),
        HTTP_NOT_MODIFIED(HttpStatus.SC_NOT_MODIFIED),
        HTTP_USE_PROXY(HttpStatus.SC_USE_PROXY),
        HTTP_TEMPORARY_REDIRECT(HttpStatus.SC_TEMPORARY_REDIRECT),
        HTTP_BAD_REQUEST(HttpStatus.SC_BAD_REQUEST),
        HTTP_UNAUTHORIZED(HttpStatus.SC_UNAUTHORIZED),
        HTTP_PAYMENT_REQUIRED(HttpStatus.SC_PAYMENT_REQUIRED),
        HTTP_FORBIDDEN(HttpStatus.SC_FORBIDDEN),
        HTTP_NOT_FOUND(HttpStatus.SC_NOT_FOUND),
        HTTP_METHOD_NOT_ALLOWED(HttpStatus.SC_METHOD_NOT_ALLOWED),
        HTTP_NOT_ACCEPTABLE(HttpStatus.SC_NOT_ACCEPTABLE),
        HTTP_PROXY_AUTHENTICATION_REQUIRED(HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED),
        HTTP_REQUEST_TIME_OUT(HttpStatus.SC_REQUEST_TIMEOUT),
        HTTP_CONFLICT(HttpStatus.SC_CONFLICT),
        HTTP_GONE(HttpStatus.SC_GONE),
        HTTP_LENGTH_REQUIRED(HttpStatus.SC_LENGTH_REQUIRED),
        HTTP_PRECONDITION_FAILED(HttpStatus.SC_PRECONDITION_FAILED),
        /**
         * Backed by SC_REQUEST_TOO_LONG, the HttpStatus name for status 413.
         */
        HTTP_REQUEST_ENTITY_TOO_LARGE(HttpStatus.SC_REQUEST_TOO_LONG),
        HTTP_REQUEST_URI_TOO_LONG(HttpStatus.SC_REQUEST_URI_TOO_LONG),
        HTTP_UNSUPPORTED_MEDIA_TYPE(HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE),
        HTTP_REQUESTED_RANGE_NOT_SATISFIABLE(HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE),
        HTTP_EXPECTATION_FAILED(HttpStatus.SC_EXPECTATION_FAILED),
        HTTP_INTERNAL_SERVER_ERROR(HttpStatus.SC_INTERNAL_SERVER_ERROR),
        HTTP_NOT_IMPLEMENTED(HttpStatus.SC_NOT_IMPLEMENTED),
        HTTP_BAD_GATEWAY(HttpStatus.SC_BAD_GATEWAY),
        HTTP_SERVICE_UNAVAILABLE(HttpStatus.SC_SERVICE_UNAVAILABLE),
        HTTP_GATEWAY_TIMED_OUT(HttpStatus.SC_GATEWAY_TIMEOUT),
        HTTP_VERSION_NOT_SUPPORTED(HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED);

        /**
         * Fixed by the constructor and returned unchanged by getCode, so each constant always
         * reports the same int.
         */
        private int m_iReturnCode;
        NMReturnCodeEnum(int iReturnCode) {
            m_iReturnCode = iReturnCode;
        }
        public int getCode() {
            return m_iReturnCode;
        }

        /**
         * Enum constants are created before this field and the static block below run, so the loop
         * sees every constant and the table is full before lookup can be called.
         */
        private static Map<Integer, NMReturnCodeEnum> m_intToEnumMap = new HashMap();
        static {
            for (NMReturnCodeEnum ReturnCode : NMReturnCodeEnum.values()) {
                m_intToEnumMap.put(new Integer(ReturnCode.getCode()), ReturnCode);
            }
        }
        /**
         * Maps an int back to its constant: lookup(404) gives HTTP_NOT_FOUND, while an unmapped
         * value such as 418 gives UNKWOWN, the same result as lookup(-1).
         */
        public static NMReturnCodeEnum lookup(int iValue) {
            if (m_intToEnumMap.containsKey(iValue) == false) {
                return NMReturnCodeEnum.UNKWOWN;
            } else {
                    return m_intToEnumMap.get(new Integer(iValue));
            }
        }
    }


    /**
     * HttpWorker.notifyError calls this on the thread running the task, passing either a getCode()
     * value or whatever int a worker chooses.
     */
    public abstract void onError(HttpTask task, int errCode, String errorMsg);
    /**
     * Called first in HttpWorker.run, on the worker thread, before the HTTP client is created.
     */
    public void onTaskStarted(HttpTask task) {

    }
    /**
     * Called only after work() returns normally; it is skipped when the client could not be
     * created and onError was sent instead.
     */
    public void onTaskFinished(HttpTask task) {

    }
}
