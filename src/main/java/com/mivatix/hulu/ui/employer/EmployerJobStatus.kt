/*
 * Four employer job status values: Pending, Published, Rejected, Offline.
 */
package com.mivatix.hulu.ui.employer

enum class EmployerJobStatus { Pending, Published, Rejected, Offline }
