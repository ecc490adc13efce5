/*
 * Defines the opt-in token operations: register a token, read all of them or one by id or token,
 * update, and delete. Results come back as OptinResponse objects, or as the id or token given.
 */
package jp.co.melletra.webpush.service;

import java.util.List;

import jp.co.melletra.webpush.dto.OptinRequest;
import jp.co.melletra.webpush.dto.OptinResponse;

public interface OptinService {
	public OptinResponse register(OptinRequest optinRequest);
	public List<OptinResponse> retrieve();
	public OptinResponse retrieveByToken(String token);
	public OptinResponse retrieve(long id);
	public OptinResponse update(OptinRequest optinRequest);
	public OptinResponse updateByToken(OptinRequest optinRequest);
	public long delete(long id);
	public String deleteByToken(String token);
}
