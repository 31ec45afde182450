/*
 * The automatic verdict in AutoIdentificationResponse, which is null when the results carry none.
 */
package com.gallaza.gallazaSdk.api.response

enum class AutoIdentificationStatus { APPROVED, FAILED, UNVERIFIED }
