package kd.taxc.tcret.common.entity;

import kd.taxc.bdtaxr.common.vo.AccrualRequest;

/**
 * 计提计算参数：组织、报税种类（fcs、cztdsys、yhs）、所属期起止
 */
public class AccrualCalcDto extends AccrualRequest {
}
