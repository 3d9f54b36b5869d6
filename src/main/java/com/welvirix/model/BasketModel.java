package com.welvirix.model;

/**
 * Marker interface only; each implementer declares its own static getMethod.
 */
interface BasketModel {
	// Specific for each post/get model.
}
