/*
 * Defines the fixed set of status codes the API can report, each pairing a numeric id with a
 * CodeType category that the two getters return. Ids are grouped by area in separate ranges:
 * general codes from 1000, labs from 1200, VSE from 1700, coordinator from 2700 and access control
 * from 4200. NOERROR and UNKNOWN sit below all of these at -1 and 0.
 */
package com.obvelor.lisa.invoke.api.common;

/**
 * Enumeration for ErrorCode id
 *
 */
public enum ErrorCode
{
   /**
    * NOERROR takes -1 so that it stays apart from UNKNOWN at 0 and from every grouped range; no
    * two constants share an id.
    */
   NOERROR(-1, CodeType.INFO),
   UNKNOWN(0, CodeType.UNKNOWN),

   // General codes
   OK(1000, CodeType.INFO),
   SUCCESS(1001, CodeType.INFO),
   FAILURE(1002, CodeType.INFO),
   ERROR(1003, CodeType.ERROR),
   INVALID_PARAM(1004, CodeType.ERROR),
   EMPTY_PARAM(1005, CodeType.ERROR),
   RESOURCE_NOT_FOUND(1006, CodeType.ERROR),
   INTERNAL_SERVER_ERROR(1007, CodeType.ERROR),
   METHOD_NOT_ALLOWED(1008, CodeType.ERROR),
   UNSUPPORTED_MEDIA_TYPE(1009, CodeType.ERROR),
   BAD_REQUEST(1010, CodeType.ERROR),
   EXCEPTION(1011, CodeType.EXCEPTION),

   // Application specific Return Error Codes
   // Labs Error
   LAB_NOT_RUNNING(1200, CodeType.ERROR),
   LAB_NOT_EXIST(1201, CodeType.ERROR),
   LAB_CLOUD_NOT_ENABLE(1202, CodeType.ERROR),

   // VSE codes
   VSE_GET_VSE_LIST_FAILED(1700, CodeType.ERROR),
   VSE_STOP_VSE_FAILED(1701, CodeType.ERROR),
   VSE_DELETE_VIRTUAL_SERVICE_FAILED(1702, CodeType.ERROR),
   VSE_GET_VIRTUAL_SERVICE_FAILED(1703, CodeType.ERROR),
   VSE_GET_VSE_FAILED(1704, CodeType.ERROR),
   VSE_DEPLOY_SERVICE_FAILED(1705, CodeType.ERROR),
   VSE_SERVICE_EXIST_FAILED(1706, CodeType.ERROR),
   VSE_SERVICE_NOT_RUNNING_STATUS(1707, CodeType.ERROR),
   VSE_SERVICE_NOT_EXIST_FAILED(1708, CodeType.ERROR),
   VSE_NOT_EXIST_FAILED(1709, CodeType.ERROR),

   // Coordinator Error
   COORDINATOR_SERVER_NOT_FOUND(2700, CodeType.ERROR),
   COORDINATOR_SIMULATOR_NOT_FOUND(2701, CodeType.ERROR),
   COORDINATOR_TEST_NOT_FOUND(2702, CodeType.ERROR),
   COORDINATOR_MAR_TYPE_NOT_SUPPORT(2703, CodeType.ERROR),
   COORDINATOR_TEST_SRART_ERROR(2704, CodeType.ERROR),
   COORDINATOR_TEST_NON_SUPPORTED_ACTION_ERROR(2705, CodeType.ERROR),
   COORDINATOR_METRIC_NOT_FOUND(2706, CodeType.ERROR),

   // ACL codes
   ACL_UNAUTHORIZED(4200, CodeType.ERROR),
   NO_PERMISSION(4201, CodeType.ERROR);
   
   /**
    * Both fields are final and assigned once in the constructor, so a constant's id and category
    * never change after the enum is loaded.
    */
   private final int       code;
   private final CodeType  type;

   /**
    * Creates an error code with specified code id and type
    * @param code
    * @param type
    */
   private ErrorCode(int code, CodeType type)
   {
      this.code = code;
      this.type = type;
   }
   
   // Property based Getter helpers
   public int getCode(){ return this.code;}
   
   public CodeType getType(){ return this.type;}
}
