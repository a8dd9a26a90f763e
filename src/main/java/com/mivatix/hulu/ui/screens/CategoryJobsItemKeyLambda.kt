/*
 * Returns each job's id as its list key; an item that is not a JobPosting throws
 * ClassCastException.
 */
package com.mivatix.hulu.ui.screens

import com.mivatix.hulu.ui.app.JobPosting

internal val CategoryJobsItemKeyLambda = { _: Int, item: Any -> (item as JobPosting).id }
