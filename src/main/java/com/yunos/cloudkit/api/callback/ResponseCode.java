package com.yunos.cloudkit.api.callback;

/**
 * Common supertype of the SDK callbacks that report int codes: 0 is success, negative codes are
 * failures (-1 time-out, -10 bad parameters, -11 CMNS, -42 IDC error, ...).
 */
public interface ResponseCode {
}
