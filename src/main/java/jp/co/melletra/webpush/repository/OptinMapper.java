/*
 * Declares MyBatis queries on opt-in records, keyed by numeric id or by token; MyBatis implements
 * the @Mapper interface, and each int result is an affected-row count.
 */
package jp.co.melletra.webpush.repository;

import java.util.List;

import jp.co.melletra.webpush.dto.OptinData;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OptinMapper {
	public int insert(OptinData optinRecord);
	public List<OptinData> selectAll();
	public OptinData select(long id);
	public OptinData selectByToken(String token);
	public int update(OptinData optinRecord);
	public int updateByToken(OptinData optinRecord);
	public int delete(long id);
	public int deleteByToken(String token);
}
