/*
 * The camera screen: a PhotoDocumentFragment given a PhotoDocumentPresenter over the shared
 * repository objects.
 */
package com.sdk.getidlib.ui.features.photo_document

import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.data.repository.setup.SetupRepository
import com.sdk.getidlib.presentation.features.photo_document.PhotoDocumentContract
import com.sdk.getidlib.presentation.features.photo_document.PhotoDocumentPresenter

class CameraDocumentFragment : PhotoDocumentFragment() {
    /**
     * Built on first use, once per fragment instance. The repositories are objects, so their state
     * outlives the presenter.
     */
    override val presenter: PhotoDocumentContract.Presenter by lazy {
        PhotoDocumentPresenter(PhotoRepository, DocumentTypeRepository, FormRepository, SetupRepository)
    }
}
