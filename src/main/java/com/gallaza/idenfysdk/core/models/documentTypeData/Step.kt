/*
 * Orders the flow's steps; currentStep starts at the first one, so an empty list throws.
 */
package com.gallaza.idenfysdk.core.models.documentTypeData

enum class Step { FRONT, FACE }

/** The steps of the identification, in order, and the one being taken. */
class DocumentType(val steps: List<Step>) {
    var currentStep: Step = steps.first()
}
