/*
 * Stand-in for the handler interface of the maker's RPC library, which can't be had here. The
 * library's caller implements it.
 */
package com.calvatro.rpc.handler;

public interface BizHandler {

	/**
	 * @return the handler's result for the arguments, one call a page in HbaseDao.doAnalyse
	 */
	Object doHandle(Object[] args);
}
