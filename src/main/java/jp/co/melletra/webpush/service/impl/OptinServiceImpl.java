/*
 * Stores push tokens with their user agent and timestamps through OptinMapper, and can first add a
 * token to a Firebase device group. register makes the device-group HTTP call only when the
 * request's group has text, then inserts the row and returns its id and token. Device-group
 * settings are read from the Spring Environment on each call. The read and update methods map rows
 * to OptinResponse objects that carry only id and token, and return null where no row matches.
 */
package jp.co.melletra.webpush.service.impl;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.TopicManagementResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.melletra.webpush.dto.FCMGroup;
import jp.co.melletra.webpush.dto.OptinData;
import jp.co.melletra.webpush.dto.OptinRequest;
import jp.co.melletra.webpush.dto.OptinResponse;
import jp.co.melletra.webpush.repository.OptinMapper;
import jp.co.melletra.webpush.service.OptinService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class OptinServiceImpl implements OptinService {

	private static final Logger LOGGER = LoggerFactory.getLogger(OptinServiceImpl.class);

	private OptinMapper mapper;

	@Autowired
	private Environment environment;

	public OptinServiceImpl(OptinMapper mapper) {
		this.mapper = mapper;
	}

	@Override
	public OptinResponse register(OptinRequest optinRequest) {
		OptinResponse optinResponse = new OptinResponse();
		// The group step runs before the insert; RestTemplate.exchange throws on a 4xx or 5xx
		// status, so a failed group call leaves no row behind.
		if (StringUtils.hasText(optinRequest.getGroup())) {
			groupRegister(optinRequest, optinResponse);
		}

		// One timestamp fills both dates, so a new row starts with createDate equal to updateDate.
		Date now = Calendar.getInstance().getTime();

		OptinData record = new OptinData();
		record.setToken(optinRequest.getToken());
		record.setUserAgent(optinRequest.getUserAgent());
		record.setCreateDate(now);
		record.setUpdateDate(now);
		LOGGER.debug("to be inserted = " + record);
		mapper.insert(record);
		LOGGER.debug("inserted = " + record);

		// optinId is read back from the record after insert, so it holds a value only if the
		// mapper writes the generated key into it.
		optinResponse.setOptinId(record.getOptinId());
		optinResponse.setToken(optinRequest.getToken());
		return optinResponse;
	}

	private OptinResponse topicRegister(OptinRequest optinRequest, OptinResponse optinResponse) {
		try {
			List<String> registrationTokens = Arrays.asList(
				"YOUR_REGISTRATION_TOKEN"
			);

			String topic = "demo_topic";

			TopicManagementResponse response = FirebaseMessaging.getInstance().subscribeToTopic(
					registrationTokens, topic);

			System.out.println(response.getSuccessCount() + " tokens were subscribed successfully");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private OptinResponse groupRegister(OptinRequest optinRequest, OptinResponse optinResponse) {
		if (optinRequest.getGroup() == null) {
			return optinResponse;
		}

		// Each property is looked up per call, so changed configuration is picked up without a
		// restart.
		String serverKey = environment.getProperty("firebase.project.messaging.server.key");
		String serverKeyPrefix = environment.getProperty("firebase.project.messaging.server.header_value_prefix");
		String projectNumber = environment.getProperty("firebase.project.number");
		String projectNumberHeaderName = environment.getProperty("firebase.project.number_header_name");
		String deviceGroupUrl = environment.getProperty("firebase.device_group.url");
		String addOperation = environment.getProperty("firebase.device_group.operation.add");
		String deviceGroupKey = environment.getProperty("firebase.device_group.key");
		String deviceGroupName = environment.getProperty("firebase.device_group.name");

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setContentType(MediaType.APPLICATION_JSON);
		// Prefix and key are joined with nothing in between, so any separator must be part of the
		// prefix property.
		httpHeaders.add(HttpHeaders.AUTHORIZATION, serverKeyPrefix + serverKey);
		httpHeaders.add(projectNumberHeaderName, projectNumber);

		FCMGroup fcmGroup = new FCMGroup();
		fcmGroup.setOperation(addOperation);
		fcmGroup.setNotification_key(deviceGroupKey);
		fcmGroup.setNotification_key_name(deviceGroupName);
		// The body adds exactly one token: the one from this request.
		List<String> ids = new ArrayList<>();
		ids.add(optinRequest.getToken());
		fcmGroup.setRegistration_ids(ids);

		HttpEntity<FCMGroup> entity = new HttpEntity<>(fcmGroup, httpHeaders);

		RestTemplate restTemplate = new RestTemplate();
		LOGGER.info("FirebaseGroupData to be registered:");
		LOGGER.info(fcmGroup.toString());
		// The body is serialized as JSON because of the content type set above, and the response
		// text is only logged.
		ResponseEntity<String> responseEntity = restTemplate.exchange(deviceGroupUrl, HttpMethod.POST, entity, String.class);
		LOGGER.info(responseEntity.getBody());
		// The group name comes from the configured name, not from anything in the FCM response.
		optinResponse.setGroupName(fcmGroup.getNotification_key_name());
		return optinResponse;
	}

	@Override
	public List<OptinResponse> retrieve() {
		// An empty table gives an empty list, not null.
		List<OptinData> records = mapper.selectAll();
		List<OptinResponse> optinResponses = new ArrayList<>();

		records.forEach(optinRecord -> {
			OptinResponse res = new OptinResponse();
			res.setOptinId(optinRecord.getOptinId());
			res.setToken(optinRecord.getToken());
			optinResponses.add(res);
		});
		return optinResponses;
	}

	@Override
	public OptinResponse retrieveByToken(String token) {
		// Returns null when no row has this token; callers must check before use.
		OptinData record = mapper.selectByToken(token);
		if (record == null) {
			return null;
		}
		OptinResponse optinResponse = new OptinResponse();
		optinResponse.setOptinId(record.getOptinId());
		optinResponse.setToken(record.getToken());
		return optinResponse;
	}

	@Override
	public OptinResponse retrieve(long id) {
		OptinData record = mapper.select(id);
		if (record == null) {
			return null;
		}
		OptinResponse optinResponse = new OptinResponse();
		optinResponse.setOptinId(record.getOptinId());
		optinResponse.setToken(record.getToken());
		return optinResponse;
	}

	@Override
	public OptinResponse update(OptinRequest optinRequest) {
		// This method always throws; updateByToken is the update path.
		throw new UnsupportedOperationException();
	}

	@Override
	public OptinResponse updateByToken(OptinRequest optinRequest) {
		Date now = Calendar.getInstance().getTime();

		OptinData record = new OptinData();
		record.setToken(optinRequest.getToken());
		record.setUserAgent(optinRequest.getUserAgent());
		// createDate stays unset on this record, and only the user agent and update time are
		// supplied for the row matched by token.
		record.setUpdateDate(now);
		// The affected-row count is ignored; the row is read again by token so the response
		// carries its stored id, or null when nothing matched.
		mapper.updateByToken(record);
		OptinData updated = mapper.selectByToken(record.getToken());
		if (updated == null) {
			return null;
		}
		OptinResponse optinResponse = new OptinResponse();
		optinResponse.setOptinId(updated.getOptinId());
		optinResponse.setToken(updated.getToken());
		return optinResponse;
	}

	@Override
	public long delete(long id) {
		// The given id is returned whether or not a row was deleted.
		mapper.delete(id);
		return id;
	}

	@Override
	public String deleteByToken(String token) {
		// The token is echoed back whatever the affected-row count is, including zero.
		mapper.deleteByToken(token);
		return token;
	}

}
