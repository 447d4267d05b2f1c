package com.obvelor.lisa.dradis;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A registry activation signed by the Enterprise Dashboard, kept until it expires.
 */
@Entity
@Table(name = "DRADIS_ACTIVATION")
public class DbActivation implements Serializable {

	static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID")
	private int id;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "EXPIRE_TIME")
	private Date expireTime;

	@Column(name = "SIGNATURE", length = 2048)
	private String signature;

	public int getId() {
		return id;
	}

	public Date getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
