/*
 * Treasury business exception that passes only its message to KDBizException.
 */
package kd.tmc.fbp.common.exception;

import kd.bos.exception.KDBizException;

/**
 * 资金业务异常
 */
public class TmcBizException extends KDBizException {

    public TmcBizException(String message) {
        super(message);
    }
}
